/*
 * Runs location tracking only once the location permission is granted. checkLocationPermission
 * starts tracking at once when fine location is already granted; otherwise it asks for fine and
 * coarse location under REQUEST_LOCATION_PERMISSION. The activity must pass its permission result
 * to handlePermissionsResult, which starts tracking or shows the no-location snackbar.
 */
package com.toolkit.lib.maps.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.solvivex.toolkitx.maps.activity.StandardActivityWithLocation

/** Location tracking starts once the location permission is granted. */
object LocationPermissionHelper {
    const val REQUEST_LOCATION_PERMISSION = 10501
    private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun checkLocationPermission(activity: StandardActivityWithLocation) {
        // Only the fine permission is checked, so a user who granted coarse location alone is
        // asked again.
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            activity.startLocationTracking()
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_LOCATION_PERMISSION)
        }
    }

    /** Granted: tracking starts; denied: the screen offers to set a location by hand. */
    fun handlePermissionsResult(activity: StandardActivityWithLocation, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return
        }
        // An empty grantResults counts as a denial, and so does any single denied permission.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            activity.startLocationTracking()
        } else {
            activity.showNoLocationSnackbar()
        }
    }
}
