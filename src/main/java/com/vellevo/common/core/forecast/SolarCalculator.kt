/*
 * Computes where the sun stands for a time and place. The date overload fixes noon UTC and takes
 * the coordinates from a Location; the other overload runs the formulas. Days since the formulas'
 * epoch give the mean longitude and anomaly, then the ecliptic longitude, right ascension and
 * declination. Sidereal time at the longitude, minus right ascension, gives the hour angle, which
 * together with the latitude yields elevation and azimuth.
 */
package com.vellevo.common.core.forecast

import android.location.Location
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** The sun's position: azimuth clockwise from north and elevation above the horizon, in degrees. */
data class SolarPosition(val azimuth: Double, val elevation: Double)

/** The sun's position from its ecliptic coordinates (the almanac's low-precision formulas, about 0.01°). */
object SolarCalculator {
    /** At noon UTC of the date. */
    fun positionAt(date: LocalDate, location: Location): SolarPosition =
        positionAt(date.atTime(12, 0).atZone(ZoneOffset.UTC), location.latitude, location.longitude)

    fun positionAt(time: ZonedDateTime, latitude: Double, longitude: Double): SolarPosition {
        // Uses fractional days, so the time of day changes the result.
        val days = time.toEpochSecond() / 86400.0 + 2440587.5 - 2451545.0
        val meanLongitude = 280.460 + 0.9856474 * days
        val meanAnomaly = Math.toRadians(357.528 + 0.9856003 * days)
        val eclipticLongitude = Math.toRadians(meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly))
        val obliquity = Math.toRadians(23.439 - 0.0000004 * days)
        val rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        // longitude is in degrees east. The % 360 keeps the angle small, and a negative remainder
        // does no harm because the trigonometry that follows is periodic.
        val siderealTime = Math.toRadians((280.46061837 + 360.98564736629 * days + longitude) % 360)
        val hourAngle = siderealTime - rightAscension
        val lat = Math.toRadians(latitude)
        val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle))
        // The minus sign and the arguments' order measure the angle clockwise from north.
        val azimuth = atan2(-sin(hourAngle), tan(declination) * cos(lat) - sin(lat) * cos(hourAngle))
        // atan2 returns −180° to 180°; adding 360 and taking % 360 maps the result to 0–360, e.g.
        // −90° becomes 270°, which is west.
        return SolarPosition((Math.toDegrees(azimuth) + 360) % 360, Math.toDegrees(elevation))
    }
}
