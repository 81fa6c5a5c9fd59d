/*
 * Wraps the default shared preferences and keeps the last picked location as two string entries.
 * saveLastLocation writes them, and lastLocation reads them back into a LastLocation. That object
 * builds a Location only when both entries parse as doubles.
 */
package settings.store.base

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.preference.PreferenceManager

/** The app's stored settings; geoPreferences holds the location saved from the picker. */
class SettingsStore private constructor(preferences: SharedPreferences) {
    val geoPreferences = GeoPreferences(preferences)

    class GeoPreferences(private val preferences: SharedPreferences) {
        // Each read goes back to the preferences. A missing or unparsable entry becomes null:
        // "abc" gives null for that coordinate, so isLocationPreferencesOk is false.
        val lastLocation: LastLocation
            get() = LastLocation(
                preferences.getString(KEY_LATITUDE, null)?.toDoubleOrNull(),
                preferences.getString(KEY_LONGITUDE, null)?.toDoubleOrNull()
            )

        // Coordinates are stored with toString, so 59.9 is kept as "59.9". apply commits in the
        // background, while reads through the same preferences see the new values at once.
        fun saveLastLocation(latitude: Double, longitude: Double) {
            preferences.edit()
                .putString(KEY_LATITUDE, latitude.toString())
                .putString(KEY_LONGITUDE, longitude.toString())
                .apply()
        }
    }

    class LastLocation(val latitude: Double?, val longitude: Double?) {
        val isLocationPreferencesOk: Boolean
            get() = latitude != null && longitude != null

        val location: Location?
            get() = if (isLocationPreferencesOk) Location("saved").also {
                it.latitude = latitude!!
                it.longitude = longitude!!
            } else null
    }

    companion object {
        const val KEY_LATITUDE = "location_latitude"
        const val KEY_LONGITUDE = "location_longitude"

        fun setup(context: Context) = SettingsStore(PreferenceManager.getDefaultSharedPreferences(context))
    }
}
