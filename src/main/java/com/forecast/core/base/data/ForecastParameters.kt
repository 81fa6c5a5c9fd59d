package com.forecast.core.base.data

import android.content.Context
import android.location.Location
import com.fishes.lib.app.data.Fish
import com.vellevo.android.core.forecast.location.LocationInfo
import com.vellevo.common.core.forecast.DayForecast
import com.vellevo.common.core.forecast.SolarCalculator
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

/** What a forecast screen shows: from which date and time, at which place, for which species (if one). */
data class ForecastParameters(
    val type: Type = Type.CALENDAR,
    val dateTime: ZonedDateTime = ZonedDateTime.now(),
    val place: LocationInfo? = null,
    val species: Fish? = null
) {
    enum class Type { CALENDAR }

    fun withDateTime(dateTime: ZonedDateTime) = copy(dateTime = dateTime)

    fun withStartDate(date: LocalDate) = copy(dateTime = date.atStartOfDay(dateTime.zone))

    fun withLocation(place: LocationInfo) = copy(place = place)

    fun withLocation(location: Location?, context: Context): ForecastParameters =
        if (location == null) this else withLocation(LocationInfo(location.latitude, location.longitude))

    fun withSpecies(species: Fish) = copy(species = species)

    /** The species' forecast for the date, adjusted by the noon sun at the place (0°, 0° when none). */
    fun forecastFor(date: LocalDate, species: Fish = this.species!!): DayForecast {
        val noon = date.atTime(12, 0).atZone(ZoneOffset.UTC)
        return DayForecast(species, date).adjustedBy(SolarCalculator.positionAt(noon, place?.latitude ?: 0.0, place?.longitude ?: 0.0).azimuth)
    }
}
