/*
 * Tests LocationActivity, started from the pick intent, and the location prompts on MainActivity.
 * Helpers fetch the GoogleMap by idling after getMapAsync, confirm the latest alert, read its
 * message and read the result's position array. The tests cover clicks, points of interest, long
 * clicks, the Places result, reset, manual entry with range checks and map types. They also cover
 * the GPS-off alert, the web map's HTML, the snackbar, and granting and denying permission.
 */
package com.MpFish.FishPlanet.Calendar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.snackbar.Snackbar
import com.solvivex.toolkitx.maps.LocationManager
import com.solvivex.toolkitx.maps.action.ManualLocationDialogFragment
import com.solvivex.toolkitx.maps.activity.LocationActivity
import com.vellevo.fishplanet.calendar.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import settings.store.base.SettingsStore

/** The location picker and location on screens. */
class LocationTest : AppTest() {
    private val pick get() = LocationActivity.createPickIntent(app.packageName, true)

    private fun picker(intent: Intent = pick) = startResolved(intent) as LocationActivity

    private fun map(activity: LocationActivity): GoogleMap {
        var map: GoogleMap? = null
        // The callback may be posted, so the main looper is drained before map is read. If the
        // callback never ran, !! throws.
        activity.mapFragment!!.getMapAsync { map = it }
        idle()
        return map!!
    }

    /**
     * Clicks the positive button of the newest dialog and drains the looper so that its result is
     * applied.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun message() = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString()

    /**
     * Null when the result carries no position, as after a reset.
     */
    private fun result(activity: Activity) = shadowOf(activity).resultIntent.getDoubleArrayExtra(LocationActivity.EXTRA_LOCATION_POSITION)

    @Test
    fun clickWithoutFixedPositionReturnsAndSavesIt() {
        val activity = picker()
        // With no fixed position, one click returns at once: the result is OK, 59.9 comes first in
        // the array, and the longitude 10.7 is saved in SettingsStore.
        map(activity).click(LatLng(59.9, 10.7))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(59.9, result(activity)!![0], 0.0)
        assertEquals(10.7, SettingsStore.setup(app).geoPreferences.lastLocation.longitude!!, 0.0)
    }

    @Test
    fun startPositionFromTheExtraMovesTheCameraAndTapsAskToConfirm() {
        // A start position centres the camera on it, and later taps ask before returning. A point
        // of interest is named by its name, and a plain long click by its coordinates with six
        // decimals.
        val activity = picker(pick.putExtra(LocationActivity.EXTRA_LOCATION_POSITION, doubleArrayOf(55.75, 37.62)))
        val map = map(activity)
        assertEquals(LatLng(55.75, 37.62), map.cameraPosition.target)
        map.poiClick(PointOfInterest(LatLng(55.7, 37.6), "id", "Moskva river"))
        assertEquals("Moskva river. Use this location?", message())
        confirm()
        // Confirming returns the point's name as the title.
        assertEquals("Moskva river", shadowOf(activity).resultIntent.getStringExtra(LocationActivity.EXTRA_LOCATION_TITLE))
        map.longClick(LatLng(55.0, 37.0))
        assertEquals("55.000000, 37.000000. Use this location?", message())
    }

    @Test
    fun placesResultMovesTheMapAndConfirms() {
        val activity = picker()
        activity.findViewById<View>(R.id.fab_search).performClick()
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Autocomplete.ACTION, search.intent.action)
        // The result is fed back as if the Places screen had returned it, with its position as a
        // two-element array and an address.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra(Autocomplete.EXTRA_LAT_LNG, doubleArrayOf(48.1, 11.6)).putExtra(Autocomplete.EXTRA_ADDRESS, "Isar"))
        idle()
        assertEquals(LatLng(48.1, 11.6), map(activity).cameraPosition.target)
        assertEquals("Isar", shadowOf(activity).resultIntent.getStringExtra(LocationActivity.EXTRA_LOCATION_TITLE))
    }

    @Test
    fun resetAsksAndReturnsNoPosition() {
        val activity = picker(pick.putExtra(LocationActivity.EXTRA_LOCATION_POSITION, doubleArrayOf(1.0, 2.0)))
        // Reset asks about "My location". Confirming returns OK with no position and clears the
        // view model's position.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.map_reset_location))
        assertEquals("My location. Use this location?", message())
        confirm()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNull(result(activity))
        assertNull(activity.viewModel.position.value)
    }

    @Test
    fun manualDialogRefusesEmptyOrOutOfRangeAndSetsAValidPosition() {
        val activity = picker()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.map_manual_location))
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("ManualLocationDialogFragment") as ManualLocationDialogFragment
        val ok = (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // 91 lies outside -90 to 90, and the longitude is still empty, so both fields must show
        // their errors.
        dialog.latitude.setText("91")
        ok.performClick()
        assertEquals("A number from -90 to 90", dialog.latitude.error.toString())
        assertEquals("A number from -180 to 180", dialog.longitude.error.toString())
        // Valid values are accepted, and -33.9 becomes the first coordinate of the result.
        dialog.latitude.setText("-33.9")
        dialog.longitude.setText("18.4")
        ok.performClick()
        idle()
        assertEquals(-33.9, result(activity)!![0], 0.0)
    }

    @Test
    fun mapTypeItemsSwitchTheType() {
        val activity = picker()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.map_type_satellite))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(activity).mapType)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.map_type_terrain))
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map(activity).mapType)
    }

    @Test
    fun gpsOffShowsTheAlert() {
        // Turning the GPS provider off before the picker starts makes it open the "Location is
        // off" alert.
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false)
        picker()
        assertEquals("Location is off", ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun webMapLoadsTheHtmlWithKeyAndOptions() {
        // The "view" extra "web" selects the WebView map. Its HTML must embed the options as JSON
        // with the start position as centre and zoom 10, along with the script URL and the
        // readiness callback.
        val activity = picker(pick.putExtra("view", "web").putExtra(LocationActivity.EXTRA_LOCATION_POSITION, doubleArrayOf(1.5, 2.5)))
        val html = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webview_map)).lastLoadData.data
        assertTrue(html.contains("""{"disableDefaultUI":true,"center":{"lat":1.5,"lng":2.5},"zoom":10}"""))
        assertTrue(html.contains("js?key=&callback=initMap"))
        assertTrue(html.contains("Android.googleMapsReady()"))
    }

    @Test
    fun withoutLocationTheSnackbarOpensThePicker() {
        // With nothing saved, the main screen shows a snackbar. Its action starts the picker with
        // REQUEST_LOCATION.
        val activity = start(MainActivity::class.java)
        val snackbar = activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Set location", (snackbar as android.widget.TextView).text)
        snackbar.performClick()
        val picking = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocationManager.REQUEST_LOCATION, picking.requestCode)
        assertEquals(LocationActivity::class.java.name, app.packageManager.resolveActivity(picking.intent, 0)!!.activityInfo.name)
    }

    @Test
    fun grantedPermissionTracksAndUpdatesReachTheScreen() {
        // A saved location makes the screen request fine location. The grant is given in the
        // shadow app and then reported through onRequestPermissionsResult with request code 10501.
        SettingsStore.setup(app).geoPreferences.saveLastLocation(50.0, 8.0)
        val activity = start(MainActivity::class.java)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(10501, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(LocationManager.getInstance(app).isStarted)
        // The saved 50.0 is the first known location, and the simulated GPS fix at 51.0 must then
        // replace it.
        assertEquals(50.0, LocationManager.getInstance(app).lastLocation!!.latitude, 0.0)
        val fix = Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 51.0; longitude = 9.0; time = 1 }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
        idle()
        assertEquals(51.0, LocationManager.getInstance(app).lastLocation!!.latitude, 0.0)
    }

    @Test
    fun deniedPermissionOffersToSetALocation() {
        SettingsStore.setup(app).geoPreferences.saveLastLocation(50.0, 8.0)
        val activity = start(MainActivity::class.java)
        // Denying the request must show "No location yet" in the snackbar.
        activity.onRequestPermissionsResult(10501, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("No location yet", activity.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text).text)
    }
}
