/*
 * Extends the shared settings screen to react to preference edits. It registers itself on the
 * default shared preferences in onCreate, lets the base handler run first on each change, then
 * reschedules the alarm for notification keys and copies the moon flag onto every cached forecast.
 */
package com.vellevo.fishplanet.calendar

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import com.fishes.lib.app.billing.BillingProtection
import com.forecast.core.base.data.ForecastRepository

class SettingsActivity : com.solvivex.toolkitx.core.activity.SettingsActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    override val licenseKey: String
        get() = BillingProtection.key(this)

    /**
     * Changed keys are matched exactly against this list; any other key leaves the alarm alone.
     */
    private val updateSettingsOnChange = listOf("notification", "notificationTime")

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Skips super and inflates nothing, so the options menu stays empty.
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        // reschedule the alarm when one of these preferences changed
        if (updateSettingsOnChange.contains(key)) {
            AlarmService.scheduleAlarm(this)
        }

        // apply the moon preference to all forecasts
        if (key == "moon") {
            val repository = ForecastRepository.getInstance(this)

            // Falls back to true when the key has been removed, so forecasts then show the moon.
            val moonSelected = sharedPreferences.getBoolean("moon", true)

            for (forecast in repository.forecasts) {
                forecast.moon = moonSelected
            }
        }
    }
}
