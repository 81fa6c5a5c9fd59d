/*
 * Moves the map camera to a device location at zoom 10 once the map is ready; LocationActivity
 * passes one to getMapAsync for each location update.
 */
package com.solvivex.toolkitx.maps.activity

import android.location.Location

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

class LocationMoveCallback(private val location: Location) : OnMapReadyCallback {
    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10f))
    }
}
