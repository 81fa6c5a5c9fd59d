package com.solvivex.toolkitx.core.fragment

import android.os.Bundle
import androidx.preference.Preference
import com.google.firebase.analytics.FirebaseAnalytics
import com.solvivex.toolkitx.core.activity.SettingsActivity
import common.toolkit.shared.base.R
import common.app.toolkit.core.navigation.MenuActions

/**
 * id 0 opens the store page for the paid app, 1 starts the no-ads purchase, and any other id
 * throws. The fragment must be a SettingsFragment.
 */
class AdClickListener
constructor(private val id: Int, private val fragment: Any) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        when (id) {
            0 -> {
                val analyticsBundle = Bundle()
                analyticsBundle.putString("value", "paid version")
                analyticsBundle.putString("origin", "from Settings Activity")
                // The lead event is skipped when the fragment has no context.
                if ((fragment as SettingsFragment).context != null) {
                    FirebaseAnalytics.getInstance((fragment as SettingsFragment).context!!)
                        .logEvent("generate_lead", analyticsBundle)
                }

                val defaultStorePackage = (fragment as SettingsFragment).getString(R.string.app_package_paid)
                MenuActions.openStore((fragment as SettingsFragment).activity!!, defaultStorePackage, null)
            }

            1 -> {
                // setupAdPreference installs id 1 only when the host SettingsActivity has a
                // non-null billingProcessor.
                val billingProcessor = ((fragment as SettingsFragment).activity as SettingsActivity).billingProcessor!!
                // When c() returns false, the click does nothing.
                if (billingProcessor.isInitialized()) {
                    val bundle = Bundle(Bundle())
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "purchase-preview")
                    FirebaseAnalytics.getInstance((fragment as SettingsFragment).activity!!).logEvent(
                        FirebaseAnalytics.Event.VIEW_ITEM, bundle
                    )
                    billingProcessor.purchase(
                        (fragment as SettingsFragment).activity,
                        (fragment as SettingsFragment).getString(R.string.iap_noads)
                    )
                }
            }
            else -> throw NullPointerException()
        }

        // Always returns false, so the click is reported as not handled and the preference's
        // default handling still runs.
        return false
    }
}
