/*
 * Exposes the location manager's updates as LiveData: it registers with the manager when it gains
 * its first active observer, posts each published Location, and unregisters when none remain
 * active.
 */
package com.appkit.android.location

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import com.solvivex.toolkitx.maps.LocationManager
import java.util.Observer

/** The app's location as LiveData, fed by the location manager while it is observed. */
class LocationLiveData(context: Context) : LiveData<Location>() {
    private val manager = LocationManager.getInstance(context)
    private val observer = Observer { _, location -> postValue(location as Location) }

    override fun onActive() {
        manager.addObserver(observer)
        // Seeds the value at once, so new observers need not wait for the next update.
        manager.lastLocation?.let { value = it }
    }

    override fun onInactive() {
        manager.deleteObserver(observer)
    }

    companion object {
        var instance: LocationLiveData? = null
    }
}
