/*
 * Handles taps on the settings screen's ads entry. Each tap logs an analytics event and then
 * either opens the store page for the paid package or starts the no-ads in-app purchase through
 * the hosting SettingsActivity's billing processor.
 */
package com.solvivex.toolkitx.core.fragment

import android.os.Bundle
import androidx.preference.Preference
import com.google.firebase.analytics.FirebaseAnalytics
import com.solvivex.toolkitx.core.activity.SettingsActivity
import common.toolkit.shared.base.R
import common.app.toolkit.core.navigation.MenuActions

/**
 * id 0 opens the store page for the paid app, 1 starts the no-ads purchase, and any other id
 * throws.
 */
class AdClickListener
constructor(private val id: Int, private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        when (id) {
            0 -> {
                val analyticsBundle = Bundle()
                analyticsBundle.putString("value", "paid version")
                analyticsBundle.putString("origin", "from Settings Activity")
                if (fragment.context != null) {
                    FirebaseAnalytics.getInstance(fragment.context!!)
                        .logEvent("generate_lead", analyticsBundle)
                }

                val defaultStorePackage = fragment.getString(R.string.app_package_paid)
                MenuActions.openStore(fragment.activity!!, defaultStorePackage, null)
            }

            1 -> {
                // The cast and !! assume a SettingsActivity with a non-null billing processor;
                // setupAdPreference attaches id 1 only under that condition.
                val billingProcessor = (fragment.activity as SettingsActivity).billingProcessor!!
                // When isInitialized() returns false, the click does nothing.
                if (billingProcessor.isInitialized()) {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "purchase-preview")
                    FirebaseAnalytics.getInstance(fragment.activity!!).logEvent(
                        FirebaseAnalytics.Event.VIEW_ITEM, bundle
                    )
                    // The SKU is the iap_noads string, which setupAdPreference requires to be
                    // non-empty before wiring this path.
                    billingProcessor.purchase(
                        fragment.activity,
                        fragment.getString(R.string.iap_noads)
                    )
                }
            }
            else -> throw NullPointerException()
        }

        // Both paths return false, so the preference's default click handling, such as firing an
        // intent set on it, still runs.
        return false
    }
}
