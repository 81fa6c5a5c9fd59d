/*
 * Describes what to forecast. Each with or for method returns a copy with one field replaced, and
 * parameters turns the date and place into the forecast library's ForecastParameters.
 */
package com.vellevo.android.core.forecast

import android.content.Context
import android.location.Location
import com.forecast.core.base.data.ForecastParameters
import com.vellevo.android.core.forecast.location.LocationInfo
import org.threeten.bp.ZonedDateTime

/** A request to the forecast source: the forecasts of a date at a place. */
data class ForecastRequest(val dateTime: ZonedDateTime, val place: LocationInfo? = null) {
    fun forDate(dateTime: ZonedDateTime) = copy(dateTime = dateTime)

    fun withLocation(place: LocationInfo) = copy(place = place)

    /**
     * Keeps only the fix's latitude and longitude.
     */
    fun forLocation(location: Location, context: Context) = copy(place = LocationInfo(location.latitude, location.longitude))

    val parameters: ForecastParameters
        get() = ForecastParameters(dateTime = dateTime, place = place)
}
