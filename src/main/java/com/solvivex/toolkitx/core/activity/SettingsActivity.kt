/*
 * Hosts SettingsFragment and applies the night-mode setting as soon as it changes. The activity
 * listens to the default shared preferences only between onResume and onPause. A change to
 * "night_mode" sets the app-wide mode and then starts the package's launch intent with CLEAR_TOP
 * and NEW_TASK.
 */
package com.solvivex.toolkitx.core.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.solvivex.toolkitx.core.fragment.SettingsFragment
import common.toolkit.shared.base.R

open class SettingsActivity : StandardActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    override val layoutId: Int get() {
        return R.layout.activity_settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.text_settings)
        // added once the screen's billing processor exists, which the ads entry reads, and at once,
        // so that its preferences' default values are written before any listener is registered
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commitNow()
        }
    }

    /**
     * Returns true without calling super or inflating a menu, so this screen adds no option items
     * of its own.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here, paired with registering in onResume, keeps the listener from firing
        // while the screen is paused or after it is gone.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val watchKeys: List<String> = listOf("night_mode")

        if (watchKeys.contains(key)) {
            // NightMode判定
            if (baseContext.packageManager != null) {
                val nightMode: Int
                if (sharedPreferences.getBoolean("night_mode", false)) {
                    nightMode = AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO
                }
                AppCompatDelegate.setDefaultNightMode(nightMode)

                val packageManager = baseContext.packageManager
                // getLaunchIntentForPackage can return null, for example when the package has no
                // launcher activity; the mode is then still set but nothing is restarted.
                val intent = packageManager.getLaunchIntentForPackage(baseContext.packageName)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        }
    }

    override val activityName: String
        get() = "Settings Activity"


    companion object {

        /**
         * Builds an implicit VIEW intent limited to the given package and the PREFERENCE category,
         * with no component named, so the system resolves it among that package's activities that
         * declare the category.
         */
        fun createPreferenceIntent(packageName: String): Intent {
            return Intent().setPackage(packageName)
                .addCategory(Intent.CATEGORY_PREFERENCE)
                .setAction(Intent.ACTION_VIEW)

        }
    }

}
