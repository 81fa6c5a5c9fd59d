// The permission checks that PermissionsDispatcher would generate for LocationActivity.
package com.solvivex.toolkitx.maps.activity

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The request code tells onRequestPermissionsResult which action to resume after the permission
 * dialog.
 */
private const val REQUEST_STARTLOCATIONUPDATES = 0
private const val REQUEST_CONFIGUREUISETTINGS = 1
/**
 * Only fine location is requested, and hasLocationPermission checks just this entry.
 */
private val PERMISSION_LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

private fun LocationActivity.hasLocationPermission() =
    ContextCompat.checkSelfPermission(this, PERMISSION_LOCATION[0]) == PackageManager.PERMISSION_GRANTED

/**
 * Runs the action at once when the permission is granted; otherwise the action runs later from
 * onRequestPermissionsResult, and only if the user grants it.
 */
fun LocationActivity.startLocationUpdatesWithPermissionCheck() {
    if (hasLocationPermission()) {
        startLocationUpdates()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_LOCATION, REQUEST_STARTLOCATIONUPDATES)
    }
}

fun LocationActivity.configureUiSettingsWithPermissionCheck() {
    if (hasLocationPermission()) {
        configureUiSettings()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_LOCATION, REQUEST_CONFIGUREUISETTINGS)
    }
}

fun LocationActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // An empty result, as when the request is interrupted, counts as denied; a denial does nothing
    // further.
    val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    when (requestCode) {
        REQUEST_STARTLOCATIONUPDATES -> if (granted) startLocationUpdates()
        REQUEST_CONFIGUREUISETTINGS -> if (granted) configureUiSettings()
    }
}
