// Stand-in for the Places SDK's Autocomplete: builds the search screen's intent and reads its
// result back from the extras EXTRA_LAT_LNG (latitude, longitude), EXTRA_ADDRESS, EXTRA_STATUS.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    const val ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE"
    const val EXTRA_LAT_LNG = "places/lat_lng"
    const val EXTRA_ADDRESS = "places/address"
    const val EXTRA_STATUS = "places/status"

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        fun build(context: Context): Intent = Intent(ACTION)
            .putExtra("places/mode", mode.name)
            .putExtra("places/fields", fields.map { it.name }.toTypedArray())
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val latLng = intent.getDoubleArrayExtra(EXTRA_LAT_LNG)
        return Place(latLng?.let { LatLng(it[0], it[1]) }, intent.getStringExtra(EXTRA_ADDRESS))
    }

    /**
     * Always gives CommonStatusCodes.ERROR whatever the intent holds, unlike the Places SDK, which
     * returns the status the search screen put in the result.
     */
    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status =
        Status(CommonStatusCodes.ERROR, intent.getStringExtra(EXTRA_STATUS))
}
