/*
 * Runs the app's main screen as a location-aware drawer activity that also acts as the billing
 * host. On creation it may drop the cached forecast repository, then schedules the alarm on a
 * background coroutine. Choosing the packages entry from either the options menu or the drawer
 * opens the pack choice, and only while a billing processor exists. Billing updates refresh
 * purchases through that same processor, and the two click handlers route to the map menu action
 * and to a multi-choice fish chooser.
 */
package com.vellevo.fishplanet.calendar

import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import com.MpFish.FishPlanet.Calendar.R
import com.anjlab.android.iab.v3.BillingProcessor
import common.app.toolkit.core.navigation.MenuActions
import com.forecast.core.base.billing.BillingHandler
import com.fishes.lib.app.billing.BillingProtection
import com.forecast.core.base.data.ForecastRepository
import com.google.android.material.navigation.NavigationView
import com.solvivex.toolkitx.maps.activity.StandardActivityWithLocation
import com.vellevo.android.core.FishesActivity
import com.vellevo.android.core.MpFishApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : StandardActivityWithLocation(), BillingHandler.Host {

    override fun isDrawerEnabled(): Boolean
        = true

    override val layoutId: Int
        get() = R.layout.activity_main

    override val coordinatorLayoutId: Int
        get() = R.id.coordinator_layout

    override val activityName: String
        get() = "main"

    override val licenseKey: String get() {
        return BillingProtection.key(this)
    }

    override fun onLocationChanged(location: Location) {}

    override fun onCreate(savedInstanceState: Bundle?) {

        // Clearing the singleton before super.onCreate makes the next
        // ForecastRepository.getInstance build a fresh repository, so data loaded under the
        // previous locale is not reused; the extra defaults to false, so a normal launch keeps the
        // cached instance.
        if (intent.getBooleanExtra("localeChanged", false)) {
            ForecastRepository.instance = null
        }

        super.onCreate(savedInstanceState)

        // set title
        title = getString(R.string.app_title)

        setupViews()

        // schedule the alarm in the background
        GlobalScope.launch(Dispatchers.IO) {
            AlarmService.scheduleAlarm(this@MainActivity)
        }
    }

    protected override fun createBillingListener(): BillingProcessor.IBillingHandler {
        return object : BillingHandler() {

            override fun onBillingUpdated() {
                // Passes the activity and its current billing processor so purchases are reloaded
                // after each billing update.
                refreshPurchases(this@MainActivity, billingProcessor!!)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The packages id is checked here and in onNavigationItemSelected, so the toolbar and
        // drawer entries act alike; the result still comes from super, so the base class also sees
        // the item.
        if (item.itemId == R.id.app_menu_packages) {
            openPackages(Bundle())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.app_menu_packages) {
            openPackages(Bundle())
        }
        return super.onNavigationItemSelected(item)
    }

    override fun configureMenu(navigationView: NavigationView) {
        super.configureMenu(navigationView)

        // Orders 1 and 2 put the map entry before the packages entry among the items added here;
        // both ids are the ones matched by the selection handlers and onClickLocation.
        navigationView.menu.add(Menu.NONE, R.id.app_menu_map, 1, R.string.text_map_type_normal)
            .setIcon(R.drawable.ic_map_white_24dp)
        navigationView.menu.add(Menu.NONE, R.id.app_menu_packages, 2, R.string.text_packages)
            .setIcon(R.drawable.ic_extension_36dp)
    }

    private fun setupViews() {
    }

    override fun openPackages(extras: Bundle) {
        // Without a billing processor the call does nothing; the extras bundle is not read.
        billingProcessor?.let {
            MpFishApplication.inventory.showPackChoice(this, it, emptyList())
        }
    }

    fun onClickLocation(view: View) {
        // Reuses the drawer's map action with this activity's name, so the button behaves like
        // picking the map entry in the menu.
        MenuActions.handleMenuItem(this, R.id.app_menu_map, activityName)
    }

    fun onClickSelection(view: View) {

        // Adding the package name as a category narrows the chooser intent; the result returns to
        // onActivityResult with request code 10532.
        val intent = FishesActivity.createChooserIntent(packageName, ListView.CHOICE_MODE_MULTIPLE)
            .addCategory(packageName)

        startActivityForResult(intent, 10532)
    }

}
