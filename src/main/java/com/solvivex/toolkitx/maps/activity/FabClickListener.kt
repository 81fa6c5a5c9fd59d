/*
 * Handles the floating action buttons on the map screen, choosing what each click does from the
 * type code given at construction. BACK hands the click to the activity's back handling. SEARCH
 * initializes the Places client with the maps key string and opens the full-screen autocomplete
 * screen for a result. LocationActivity receives that result in onActivityResult under
 * PLACE_AUTOCOMPLETE_REQUEST_CODE. Any other type code throws when the button is clicked.
 */
package com.solvivex.toolkitx.maps.activity

import android.app.Activity
import android.content.Intent
import android.view.View

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import com.crashlytics.android.Crashlytics
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.solvivex.toolkitx.maps.R

import timber.log.Timber

class FabClickListener(private val type: Int, private val activity: Activity) : View.OnClickListener {

    override fun onClick(view: View) {
        when (type) {
            BACK -> activity.onBackPressed()

            SEARCH -> try {
                // Initialize Places.
                Places.initialize(activity.applicationContext, activity.getString(R.string.google_maps_key))
                // Build the autocomplete screen intent.
                val builder: Autocomplete.IntentBuilder = Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN,
                        listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS))
                val intent: Intent = builder.build(activity)
                activity.startActivityForResult(intent, LocationActivity.PLACE_AUTOCOMPLETE_REQUEST_CODE)

            } catch ( e: GooglePlayServicesRepairableException) {
                // Play services errors are only logged to Timber and Crashlytics, so the click
                // does nothing visible and no autocomplete result ever arrives.
                Timber.e(e)
                Crashlytics.logException(e)
            } catch ( e: GooglePlayServicesNotAvailableException) {
                Timber.e(e)
                Crashlytics.logException(e)
            }
            else -> throw IllegalStateException()
        }
    }

    companion object {
        const val BACK = 0
        const val SEARCH = 1
    }
}
