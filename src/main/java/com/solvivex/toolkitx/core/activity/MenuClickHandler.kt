/*
 * Handles a click on the ads menu item, either starting the no-ads in-app purchase through the
 * host's billing processor or logging a lead event and opening the paid app.
 * StandardActivity.configureMenu picks the action code when it installs the listener.
 */
package com.solvivex.toolkitx.core.activity

import android.os.Bundle
import android.view.MenuItem

import com.google.firebase.analytics.FirebaseAnalytics

import common.app.toolkit.core.R
import common.app.toolkit.core.analytics.Analytics
import common.app.toolkit.core.navigation.MenuActions

/**
 * Action 0 needs a host with a non-null billingProcessor, as configureMenu
 * ensures; action 1 opens the paid app; any other action throws.
 */
class MenuClickHandler(private val action: Int, private val host: StandardActivity) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (action) {
            0 -> {
                val billingProcessor = host.billingProcessor
                // If the processor is not initialized yet, nothing is bought or logged, but true
                // is still returned, so the click counts as handled.
                if (billingProcessor!!.isInitialized()) {
                    Analytics.logScreen(host, "purchase-preview")
                    host.billingProcessor!!.purchase(host, host.getString(R.string.iap_noads))
                }
                return true
            }
            1 -> {
                val bundle = Bundle()
                bundle.putString("value", "paid version")
                bundle.putString("origin", "from Settings Activity")
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(host)
                mFirebaseAnalytics.logEvent("generate_lead", bundle)
                MenuActions.openApp(host, host.getString(R.string.app_package_paid), null)
                return true
            }
            else -> throw NullPointerException()
        }
    }
}
