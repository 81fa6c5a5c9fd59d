/*
 * Shows a Google map from a map fragment in the layout and lets the options menu switch between
 * satellite, terrain and normal map types. onCreate finds the fragment and asks for the map
 * asynchronously, which leads to onMapReady, where the my-location layer is turned off. Each
 * map-type choice asks the fragment for the map again and sets the type once the map is available.
 * The drawer entry for the map screen is hidden while this activity is showing.
 */
package com.solvivex.toolkitx.maps.activity

import android.annotation.SuppressLint
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.solvivex.toolkitx.core.activity.StandardActivity
import com.toolkit.lib.maps.R

public open class MapActivity : StandardActivity(), OnMapReadyCallback {

  override val layoutId: Int get() = R.layout.activity_map
  var mapFragment: SupportMapFragment? = null
  val mapFragmentId: Int
    get() = R.id.fragment_map

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When the layout has no such fragment, mapFragment stays null and every later map-type choice
    // falls through to the superclass handler.
    if (supportFragmentManager.findFragmentById(mapFragmentId) != null) {
      @Suppress("DEPRECATION")
      mapFragment = supportFragmentManager.findFragmentById(R.id.fragment_map) as SupportMapFragment?
      mapFragment?.getMapAsync(this)
    }
  }

  override val activityName: String get() {
    return "Map Activity"
  }

  /**
   * Lint marks my-location calls as needing a location permission, even when the call turns the
   * layer off.
   */
  @SuppressLint("MissingPermission")
  override fun onMapReady(googleMap: GoogleMap) {
    // keep the my-location layer disabled
    googleMap.isMyLocationEnabled = false

    val callback = object : GoogleMap.OnMyLocationChangeListener {
      override fun onMyLocationChange(location: Location?) {
        // nothing to do on location change
      }
    }
    @Suppress("DEPRECATION")
    googleMap.setOnMyLocationChangeListener(callback)
  }

  fun setLocationEnabled(isEnabled: Boolean) {

  }
  fun setCompassEnabled(isEnabled: Boolean) {

  }

  /**
   * This screen is the map itself, so its own drawer entry is hidden.
   */
  override fun configureMenu(navigationView: NavigationView) {
    super.configureMenu(navigationView)

    // hide item "map"
    val item = navigationView.menu.findItem(R.id.app_menu_map)
    // The safe call does nothing if the inherited menu has no map item.
    item?.isVisible = false

  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.map, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    val map = mapFragment

    // The && short-circuits, so with no fragment the when is never evaluated and valueSet is
    // false. Otherwise a recognised id queues the type change through getMapAsync and reports
    // true, e.g. map_type_terrain sets MAP_TYPE_TERRAIN once the map is ready, while any other id
    // gives false.
    val valueSet = (map != null) && when (item.itemId) {
      R.id.map_type_satellite -> { map.getMapAsync { it.mapType = GoogleMap.MAP_TYPE_SATELLITE }; true }
      R.id.map_type_terrain -> { map.getMapAsync { it.mapType = GoogleMap.MAP_TYPE_TERRAIN }; true }
      R.id.map_type_normal -> { map.getMapAsync { it.mapType = GoogleMap.MAP_TYPE_NORMAL }; true }
      else -> false
    }

    if (valueSet)
      return true

    return super.onOptionsItemSelected(item)
  }
}
