/*
 * Recenters the map at zoom 10 on the coordinates of a place chosen in search, once the map is
 * ready.
 */
package com.solvivex.toolkitx.maps.activity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.libraries.places.api.model.Place

class PlaceMoveCallback(
        private val place: Place
) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap?) {
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(place.latLng, 10f))
    }
}
