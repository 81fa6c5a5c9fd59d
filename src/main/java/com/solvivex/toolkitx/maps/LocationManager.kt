package com.solvivex.toolkitx.maps

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.solvivex.toolkitx.maps.activity.LocationActivity
import settings.store.base.SettingsStore
import java.util.Observable

/**
 * The app's one source of location: updates of the platform's providers and the location saved
 * from the picker. Observers get each new Location.
 */
class LocationManager private constructor(private val context: Context) : Observable(), LocationListener {
    /** True while this manager gets updates from the platform's providers. */
    var isStarted = false
        private set

    var lastLocation: Location? = savedLocation
        private set

    /** The location saved from the picker, if any. */
    val savedLocation: Location?
        get() = SettingsStore.setup(context).geoPreferences.lastLocation.location

    private val platform: android.location.LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    /** Starts the updates of the enabled providers; throws SecurityException without permission. */
    @SuppressLint("MissingPermission")
    fun setupLocationUpdates(context: Context) {
        for (provider in platform.getProviders(true)) {
            platform.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper())
        }
        isStarted = true
        updateLocation(context)
    }

    /** Takes the newest location that the providers know, else the saved one. */
    @SuppressLint("MissingPermission")
    fun updateLocation(context: Context) {
        val known = try {
            platform.getProviders(true).mapNotNull { platform.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (ex: SecurityException) {
            null
        }
        (known ?: savedLocation)?.let { publish(it) }
    }

    /** A picked position; saved as the app's location when setLocation is true. */
    fun updateLocation(latitude: Double, longitude: Double, setLocation: Boolean) {
        if (setLocation) {
            SettingsStore.setup(context).geoPreferences.saveLastLocation(latitude, longitude)
        }
        val location = Location("picked")
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        publish(location)
    }

    override fun onLocationChanged(location: Location) {
        publish(location)
    }

    private fun publish(location: Location) {
        lastLocation = location
        setChanged()
        notifyObservers(location)
    }

    companion object {
        const val REQUEST_LOCATION = 10502
        private const val UPDATE_INTERVAL = 10 * 60 * 1000L
        private const val UPDATE_DISTANCE = 500f
        private var instance: LocationManager? = null

        /** One manager per application. */
        fun getInstance(context: Context?): LocationManager {
            val application = context!!.applicationContext
            return instance?.takeIf { it.context === application }
                ?: LocationManager(application).also { instance = it }
        }

        /** Opens the location picker; its result comes back as REQUEST_LOCATION. */
        fun open(activity: Activity, view: View?) {
            activity.startActivityForResult(LocationActivity.createPickIntent(activity.packageName, true), REQUEST_LOCATION)
        }

        /** Shows that the location is being searched for; the caller dismisses it. */
        fun startTracking(activity: Activity, view: View): Snackbar {
            val snackbar = Snackbar.make(view, R.string.text_location_searching, Snackbar.LENGTH_INDEFINITE)
            snackbar.show()
            return snackbar
        }
    }
}
