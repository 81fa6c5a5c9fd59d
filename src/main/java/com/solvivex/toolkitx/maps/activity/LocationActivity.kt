/*
 * Lets the user pick a location on a map and returns it to the calling activity as a result. The
 * layout is either a native map fragment or a WebView page built from an HTML asset, chosen by the
 * "view" intent extra. The starting position comes from the shared LocationManager's last fix and
 * is then overridden by a position extra. It is held in the view model, whose observer moves the
 * camera. Map taps, POI taps, search results and the reset menu item all go through
 * confirmLocation, which may ask for confirmation and then calls returnResult to set the result
 * and update LocationManager.
 */
package com.solvivex.toolkitx.maps.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders

import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.solvivex.toolkitx.maps.LocationManager
import com.solvivex.toolkitx.maps.R
import com.solvivex.toolkitx.maps.action.LocationStateViewModel
import com.solvivex.toolkitx.maps.action.ManualLocationDialogFragment


import org.json.JSONObject

import timber.log.Timber

import java.util.Observer

class LocationActivity : MapActivity() {

    /**
     * Created on first access and scoped to this activity, so its LiveData values outlive
     * configuration changes.
     */
    val viewModel: LocationStateViewModel by lazy {
        ViewModelProviders.of(this).get(LocationStateViewModel::class.java)
    }

    var mapController: CameraPosition? = null

    /**
     * Registered with LocationManager in onStart and removed in onStop; it stays null with the
     * WebView layout, so both calls do nothing there.
     */
    private var locationObserver: Observer? = null

    var positionView: TextView? = null

    /**
     * Picks the web or native layout from isWebView, which reads the launching intent, so the
     * intent must be set before this is read.
     */
    override val layoutId: Int get() {
        return if (isWebView) R.layout.activity_location_web else R.layout.activity_location
    }

    override val activityName: String
        get() = "Location Activity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.text_map_set_location)
        positionView = findViewById(R.id.myPosition)

        // Defaults to true when the caller passes no extra; createPickIntent always sets it.
        viewModel.useLocationManager.setValue(intent.getBooleanExtra(EXTRA_LOCATION_MANAGER, true))

        // Every new position, including the ones set just below, recenters the map at zoom 10 once
        // the map fragment is ready; mapFragment is dereferenced with !! when a position arrives.
        viewModel.position.observe(this, androidx.lifecycle.Observer<LatLng> { latLng ->
            mapFragment!!.getMapAsync { map ->
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f))
            }
        })

        if (viewModel.useLocationManager.value == true) {
            val lm = LocationManager.getInstance(applicationContext)
            // Seeds the view model with the last known fix, but only when LocationManager is
            // already started and has one.
            if (lm.isStarted && lm.lastLocation != null) {
                viewModel.position.setValue(LatLng(
                        lm.lastLocation?.latitude ?: 0.0,
                        lm.lastLocation?.longitude ?: 0.0)
                )
            }
        }

        // Runs after the LocationManager seed, so a position passed by the caller wins; the array
        // is read as [latitude, longitude], the same order returnResult writes.
        if (intent.hasExtra(EXTRA_LOCATION_POSITION) && intent.getDoubleArrayExtra(EXTRA_LOCATION_POSITION) != null) {
            val position = intent.getDoubleArrayExtra(EXTRA_LOCATION_POSITION)!!
            viewModel.position.setValue(LatLng(position[0], position[1]))
        }

        // Confirm position
        val fab = findViewById<FloatingActionButton>(
                R.id.fab
        )
        // The confirm button only leaves through back handling; the caller gets whatever
        // returnResult last set, or RESULT_CANCELED if it never ran.
        fab?.setOnClickListener(FabClickListener(FabClickListener.BACK, this))

        // Location search
        val fabSearch = findViewById<FloatingActionButton>(
                R.id.fab_search
        )
        fabSearch?.setOnClickListener(FabClickListener(FabClickListener.SEARCH, this))

        // Location history
        val fabHistory = findViewById<FloatingActionButton>(
                R.id.fab_history
        )
        fabHistory?.setOnClickListener(NoOpClickListener.INSTANCE)

        if (isWebView) {
            val myWebView = findViewById<WebView>(R.id.webview_map)
            myWebView.settings.javaScriptEnabled = true
            myWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            myWebView.settings.domStorageEnabled = true
            // Exposes JsBridge to page scripts as the global "Android" object, so the page can
            // call googleMapsReady.
            myWebView.addJavascriptInterface(JsBridge(), "Android")
            // If the asset cannot be read, the page is loaded straight from its asset URL with the
            // placeholders unsubstituted, and the rest of onCreate is skipped.
            val html = try {
                assets.open(MAP_PATH).bufferedReader().use { it.readText() }
            } catch (ignored: Exception) {
                myWebView.loadUrl("file:///android_asset/map.html")
                return
            }
            try {
                val jsonMaps = JSONObject()
                jsonMaps.put("disableDefaultUI", true)

                // With a known position the page centers on it at zoom 10, otherwise on the
                // default coordinates at zoom 8; for example, position 48.85, 2.35 gives
                // "center":{"lat":48.85,"lng":2.35} with zoom 10.
                if (viewModel.position.value is LatLng) {
                    jsonMaps.put("center", JSONObject().apply {
                        put("lat", viewModel.position.value!!.latitude)
                        put("lng", viewModel.position.value!!.longitude)
                    })
                    jsonMaps.put("zoom", 10)
                } else {
                    jsonMaps.put("center", JSONObject().apply {
                        put("lat", DEFAULT_LATITUDE)
                        put("lng", DEFAULT_LONGITUDE)
                    })
                    jsonMaps.put("zoom", 8)
                }

                // Extract API key.
                val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val metadata = ai.metaData
                var apiKey = ""
                if (metadata != null && metadata.containsKey("com.google.web.geo.API_KEY")) {
                    apiKey = metadata.getString("com.google.web.geo.API_KEY") ?: ""
                }

                // Substitute Google Maps API key and map options.
                val siteHtml = html
                        .replace("{GOOGLE_MAPS_API}", apiKey)
                        .replace("{GOOGLE_MAPS_OPTIONS}", jsonMaps.toString())

                myWebView.loadData(siteHtml, "text/html", "UTF-8")
            } catch (ignored: Exception) {
                myWebView.loadUrl("file:///android_asset/map.html")
                return
            }
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager?
            if (locationManager != null && !locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                val listener = DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                }

                AlertDialog.Builder(this)
                        .setTitle(R.string.alert_no_gps_title)
                        .setMessage(R.string.alert_no_gps_text)
                        .setPositiveButton(R.string.alert_no_gps_positive, listener)
                        .setNegativeButton(R.string.alert_no_gps_negative, listener)
                        .show()
            }

            // Each LocationManager update moves the camera to the new fix unless the view model
            // reports a fixed position; a non-null argument is assumed to be a Location.
            locationObserver = Observer { _, arg ->
                if (!viewModel.isPositionFixed && arg != null) {
                    mapFragment!!.getMapAsync(LocationMoveCallback(arg as Location))
                }
            }

        }
    }

    /**
     * Enables compass if map is WebView.
     */
    @Suppress("unused")
    inner class JsBridge {
        /**
         * WebView calls this from page script on its own background thread, not on the main
         * thread.
         */
        @JavascriptInterface
        fun googleMapsReady() {
            setCompassEnabled(true)
        }
    }

    override fun onStart() {
        super.onStart()
        locationObserver?.let { LocationManager.getInstance(applicationContext).addObserver(it) }
    }

    override fun onStop() {
        super.onStop()
        locationObserver?.let { LocationManager.getInstance(applicationContext).deleteObserver(it) }
    }

    /**
     * When the view model reports a fixed position, asks the user before returning; on OK it
     * stores the new position, or clears it when useLocationManager is false, then calls
     * returnResult with the caller's flag, and No changes nothing. Otherwise it returns at once,
     * storing the position only when useLocationManager is true and always passing true to
     * returnResult.
     */
    fun confirmLocation(location: LatLng?, title: CharSequence?, useLocationManager: Boolean) {
        if (viewModel.isPositionFixed) {
            val dialogClickListener = DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (viewModel.isPositionFixed) {
                        if (useLocationManager) {
                            viewModel.position.setValue(location!!)
                        } else {
                            viewModel.position.setValue(null)
                        }
                    }

                    returnResult(location, title, useLocationManager)
                }
            }

            var message = ""
            // The message starts with the my-location text for a reset, the title when one is
            // given, or formatted coordinates for an empty title; a tap at 10.5, -20.25 with title
            // "" gives "10.500000, -20.250000. " followed by the use-location text.
            when {
                !useLocationManager -> {
                    message = "${getString(R.string.text_map_my_location)}. "
                }
                title != null && title.isNotEmpty() -> {
                    message = "$title. "
                }
                title != null && location != null && title.isEmpty() -> {
                    message = "${formatCoordinates((location.latitude * 1E6).toLong(), (location.longitude * 1E6).toLong())}. "
                }
            }
            message += getString(R.string.text_map_use_location)

            AlertDialog.Builder(this).apply {
                setTitle(R.string.text_map_set_location)
                setMessage(message)
                setPositiveButton(android.R.string.ok, dialogClickListener)
                setNegativeButton(android.R.string.no, dialogClickListener)
                // Not cancelable, so the dialog only closes through OK or No.
                setCancelable(false)
                show()
            }
        } else {
            if (useLocationManager) {
                viewModel.position.setValue(location)
            }
            returnResult(location, title, true)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val resetLocation = menu.findItem(R.id.map_reset_location)
        // The reset item is shown only when the my-location layer is on and a position is stored;
        // its visibility is set later, once the map is ready.
        if (viewModel.useLocationManager.value == true && resetLocation != null) {
            mapFragment!!.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(map: GoogleMap?) {
                    resetLocation.isVisible = map?.isMyLocationEnabled == true && viewModel.position.value != null
                }
            })
        }
        return super.onPrepareOptionsMenu(menu)
    }

    // Activity callback methods
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // Plain and long taps pass an empty title, so any confirmation shows coordinates, while
        // POI taps pass the place name.
        googleMap.setOnMapClickListener { latLng -> confirmLocation(latLng, "", true) }
        googleMap.setOnMapLongClickListener { latLng -> confirmLocation(latLng, "", true) }
        googleMap.setOnPoiClickListener { poi -> confirmLocation(poi.latLng, poi.name, true) }
        configureUiSettingsWithPermissionCheck()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // A SecurityException from missing location permission is swallowed, which leaves updates
        // off.
        try {
            LocationManager.getInstance(applicationContext).setupLocationUpdates(applicationContext)
        } catch (ex: SecurityException) {
            // permissions are not granted.
            return
        }

    }

    fun configureUiSettings() {
        mapFragment!!.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                // Turning on the my-location layer throws without location permission; the
                // exception is ignored so the button and compass settings below still apply.
                try {
                    map.isMyLocationEnabled = true
                } catch (ignored: SecurityException) { }

                map.uiSettings.isMyLocationButtonEnabled = true
                map.uiSettings.isCompassEnabled = true


                // Re-runs onPrepareOptionsMenu so the reset item can show now that the my-location
                // layer may be on.
                invalidateOptionsMenu()

                // Starts updates only when the position is not fixed, the caller allowed
                // LocationManager, and it is not already running.
                if (!viewModel.isPositionFixed && viewModel.useLocationManager.value == true
                        && !LocationManager.getInstance(applicationContext).isStarted) {
                    startLocationUpdatesWithPermissionCheck()
                }
            }
        })
    }

    /**
     * Builds the result intent with the position as a [latitude, longitude] array and the title
     * when non-empty, and sets RESULT_OK without finishing the activity. When LocationManager use
     * is on, a location is pushed to it with setLocation, while a null location (the reset path)
     * restarts live updates instead.
     */
    fun returnResult(location: LatLng?, title: CharSequence?, setLocation: Boolean) {
        // Result returned to the caller
        val data: Intent = Intent().apply {
            if (location != null) {
                putExtra(EXTRA_LOCATION_POSITION,
                        doubleArrayOf(location.latitude, location.longitude))
            }
            if (title != null && title.isNotEmpty()) {
                putExtra(EXTRA_LOCATION_TITLE, title)
            }
        }

        if (location != null && title != null && setLocation) {
            Timber.d(title.toString())
        }

        setResult(Activity.RESULT_OK, data)

        if (viewModel.useLocationManager.value == true) {
            if (location != null) {
                LocationManager.getInstance(applicationContext).updateLocation(location.latitude, location.longitude, setLocation)
            } else {
                startLocationUpdatesWithPermissionCheck()
            }
        }

        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the autocomplete request is handled: a chosen place recenters the map and goes
        // through confirmLocation with its address as title, OK with null data is ignored, and
        // other result codes such as cancel do nothing.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> data?.let {
                    // Get the user's selected place from the Intent.
                    val place = Autocomplete.getPlaceFromIntent(it)

                    mapFragment!!.getMapAsync(PlaceMoveCallback(place))
                    confirmLocation(place.latLng, place.address, true)
                }

                // Autocomplete failed
                2 -> reportError(data)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun reportError(data: Intent?) {
        // Falls back to a fixed message when there is no data or no status message.
        val status = data?.let { Autocomplete.getStatusFromIntent(it) }
        val message = status?.statusMessage ?: "place autocomplete error"

        Timber.e(message)
        Crashlytics.log(String.format(message))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.map_reset_location -> {
                // A null location with a false flag produces the my-location message and, once any
                // confirmation is given, restarts live updates through returnResult.
                confirmLocation(null, null, false)
                true
            }
            R.id.map_manual_location -> {
                ManualLocationDialogFragment.newInstance().show(supportFragmentManager, "ManualLocationDialogFragment")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    val isWebView: Boolean
        get() = intent != null && intent.hasExtra("view") && intent.getStringExtra("view") == "web"

    companion object {
        const val EXTRA_LOCATION_MANAGER = "location_manager"
        const val EXTRA_LOCATION_POSITION = "location_position"
        const val EXTRA_LOCATION_TITLE = "location_title"
        const val CATEGORY = "com.kb.intent.category.Location"

        private const val MAP_PATH = "map.html"
        /**
         * Map center used by the WebView page when no position is known.
         */
        private const val DEFAULT_LATITUDE = 55.751244
        private const val DEFAULT_LONGITUDE = 37.618423

        /**
         * Unique request code.
         */
        const val PLACE_AUTOCOMPLETE_REQUEST_CODE = 4892

        /** Coordinates in millionths of a degree, as "55.751244, 37.618423". */
        fun formatCoordinates(latitudeE6: Long, longitudeE6: Long): String =
            String.format(java.util.Locale.US, "%.6f, %.6f", latitudeE6 / 1E6, longitudeE6 / 1E6)

        /**
         * Builds an ACTION_PICK intent limited to the given package and carrying this category;
         * the caller starts it for a result and reads EXTRA_LOCATION_POSITION and
         * EXTRA_LOCATION_TITLE back.
         */
        fun createPickIntent(packageName: String, useLocationManager: Boolean): Intent {
            return Intent()
                    .setPackage(packageName)
                    .addCategory(CATEGORY)
                    .setAction(Intent.ACTION_PICK)
                    .putExtra(EXTRA_LOCATION_MANAGER, useLocationManager)
        }
    }

}
