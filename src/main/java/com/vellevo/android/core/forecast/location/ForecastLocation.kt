package com.vellevo.android.core.forecast.location

import android.location.Location
import com.vellevo.common.core.forecast.SolarCalculator
import com.vellevo.common.core.forecast.SolarPosition
import org.threeten.bp.ZonedDateTime

/** A forecast's place; sun is the sun's position there, once worked out. */
data class LocationInfo(val latitude: Double, val longitude: Double, val sun: SolarPosition? = null)

/** A place at a date and time; update() works out the sun's position there. */
class ForecastLocation(private val dateTime: ZonedDateTime, location: Location) {
    var locationInfo = LocationInfo(location.latitude, location.longitude)
        private set

    fun update() {
        locationInfo = locationInfo.copy(sun = SolarCalculator.positionAt(dateTime, locationInfo.latitude, locationInfo.longitude))
    }
}
