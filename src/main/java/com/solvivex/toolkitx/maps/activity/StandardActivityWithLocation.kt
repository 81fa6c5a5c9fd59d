/*
 * An abstract base activity that passes location fixes from the shared LocationManager to
 * subclasses through onLocationChanged. onCreate needs the subclass's coordinator layout and
 * builds an observer. onStart either checks the location permission or shows a snackbar asking the
 * user to set a location, and then registers the observer. onStop removes it. The helper and
 * layout are dereferenced with !! in onStart, onStop and the tracking methods, so onCreate has to
 * run first. The observer dismisses whichever snackbar is current each time a fix arrives.
 */
package com.solvivex.toolkitx.maps.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.solvivex.toolkitx.core.activity.StandardActivity
import common.app.toolkit.core.navigation.MenuActions
import com.solvivex.toolkitx.maps.LocationManager
import com.toolkit.lib.maps.R
import com.toolkit.lib.maps.permission.LocationPermissionHelper
import settings.store.base.SettingsStore
import java.util.Observer

public abstract class StandardActivityWithLocation : StandardActivity() {

  private var locationHelper: LocationManager? = null
  /**
   * Added in onStart and removed in onStop, so fixes reach onLocationChanged only between those
   * two calls.
   */
  private var locationObserver: Observer? = null

  /**
   * Assigned by onStart, startLocationTracking and showNoLocationSnackbar. The next location
   * update dismisses it.
   */
  protected var snackbar: Snackbar? = null
  protected var coordinatorLayout: CoordinatorLayout? = null

  abstract val coordinatorLayoutId: Int
  /**
   * Override to do something with location
   */
  abstract fun onLocationChanged(location: Location)

  /**
   * When the user returns from the location settings request, the helper refreshes the location
   * and passes any last known fix to the subclass at once, without waiting for an observer
   * notification.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // result of the location settings request
    if (requestCode == LocationManager.REQUEST_LOCATION) {
      locationHelper!!.updateLocation(applicationContext)
      locationHelper!!.lastLocation?.let { onLocationChanged(it) }
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    coordinatorLayout = findViewById(coordinatorLayoutId)
    // Snackbars are anchored to this layout, so a subclass whose coordinatorLayoutId is not in its
    // layout fails here.
    if (coordinatorLayout == null) {
      throw RuntimeException("can't create activity without coordinator layout")
    }

    locationHelper = LocationManager.getInstance(applicationContext)

    // The observable's argument is cast to Location, so any other notification argument would
    // throw a ClassCastException.
    locationObserver = Observer { _, arg ->
      onLocationChanged(arg as Location)
      snackbar?.dismiss()
    }
  }

  public override fun onStart() {
    super.onStart()

    val helper = locationHelper!!
    val layout = coordinatorLayout!!
    val showTrack = Runnable {
      LocationPermissionHelper.checkLocationPermission(this@StandardActivityWithLocation)
    }

    // The four cases are: a known fix with tracking not started leads to a permission check; a
    // known fix with tracking started does nothing; no fix with unusable stored location
    // preferences shows the snackbar; no fix with usable preferences leads to a permission check.
    if (helper.lastLocation != null) {
      if (!helper.isStarted) {
        showTrack.run()
      }
    } else {
      if (!SettingsStore.setup(this).geoPreferences.lastLocation.isLocationPreferencesOk) {
        val s = Snackbar.make(layout, R.string.alert_no_location, Snackbar.LENGTH_INDEFINITE)
        s.setActionTextColor(resources.getColor(R.color.bootstrap_warning))
        s.setAction(R.string.text_map_set_location) { LocationManager.open(this@StandardActivityWithLocation, it) }
        s.show()
        snackbar = s
      }
      else {
        showTrack.run()
      }
    }
    // Registered in every case, so a fix that arrives later still reaches the subclass and
    // dismisses the snackbar.
    helper.addObserver(locationObserver)
  }

  public override fun onStop() {
    super.onStop()
    locationHelper!!.deleteObserver(locationObserver)
  }

  @SuppressLint("MissingPermission")
  fun startLocationTracking() {
    // The snackbar returned by startTracking replaces any earlier one, so a later location update
    // dismisses this one instead.
    snackbar = LocationManager.startTracking(this, coordinatorLayout!!)
    locationHelper!!.setupLocationUpdates(applicationContext)
  }

  /**
   * Unlike the snackbar in onStart, the action here goes through the map menu action instead of
   * LocationManager.open.
   */
  fun showNoLocationSnackbar() {
    val s = Snackbar.make(coordinatorLayout!!, R.string.alert_no_location, Snackbar.LENGTH_INDEFINITE)
    s.setActionTextColor(ContextCompat.getColor(this, R.color.bootstrap_warning))
    s.setAction(R.string.text_map_set_location, object : View.OnClickListener {
      override fun onClick(v: View) {
        MenuActions.handleMenuItem(this@StandardActivityWithLocation, R.id.app_menu_map, "")
      }
    })
    s.show()
    snackbar = s
  }

  /**
   * Passes the result to LocationPermissionHelper, which receives the same request codes that
   * checkLocationPermission started.
   */
  public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    LocationPermissionHelper.handlePermissionsResult(this, requestCode, grantResults)
  }

}
