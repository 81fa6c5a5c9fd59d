package com.vellevo.android.core.forecast.location

import android.location.Location
import org.threeten.bp.ZonedDateTime

/** A forecast's place. */
data class LocationInfo(val latitude: Double, val longitude: Double)

/** A place at a date and time; update() takes the place's coordinates for the forecast. */
class ForecastLocation(val dateTime: ZonedDateTime, private val location: Location) {
    var locationInfo = LocationInfo(location.latitude, location.longitude)
        private set

    fun update() {
        locationInfo = LocationInfo(location.latitude, location.longitude)
    }
}
