/*
 * Robolectric tests open the settings screen as a user does, from the main screen's drawer, and
 * check each preference. They cover the version entry, the ads entry with and without billing or a
 * paid app, the served app list, the share, rate and privacy entries, and the night-mode and
 * language switches that relaunch the main screen. openSettings keeps the main activity in a field
 * so that later checks can read its drawer menu.
 */
package com.MpFish.FishPlanet.Calendar

import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.solvivex.toolkitx.core.fragment.SettingsFragment
import com.vellevo.fishplanet.calendar.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** The settings screen, opened from the main screen's menu. */
class SettingsTest : AppTest() {
    private lateinit var main: MainActivity

    /**
     * openSettings starts MainActivity, picks the settings item and starts the resolved intent as
     * SettingsActivity. It then asserts that opening started nothing else, so each later
     * nextStarted() sees only what the tested click started.
     */
    private fun openSettings(): SettingsFragment {
        main = start(MainActivity::class.java)
        main.onNavigationItemSelected(main.mNavigationView.menu.findItem(R.id.app_menu_settings))
        val settings = startResolved(nextStarted()!!) as com.vellevo.fishplanet.calendar.SettingsActivity
        assertNull("the first open starts no other activity", nextStarted())
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment
    }

    @Test
    fun versionShowsNameLocaleAndScreen() {
        val version = openSettings().findPreference<Preference>("version")!!
        assertEquals("1.0 en_US, 1x320x470", version.summary)
        assertEquals("1", version.title)
    }

    @Test
    fun versionCodeFallsBackToOneWithoutContext() {
        // With a null context, getPackageVersionCode returns 1 instead of failing.
        assertEquals(1L, SettingsFragment.getPackageVersionCode(null))
    }

    @Test
    fun adsEntryIsRemovedWithoutBillingProcessor() {
        // Without supplyLicenceKey the entry is taken off the screen, so findPreference gives
        // null.
        assertNull(openSettings().findPreference<Preference>("ads"))
    }

    @Test
    fun adsEntryBuysNoAdsWhenBillingIsSupportedAndStaysUnpaid() {
        supplyLicenceKey()
        val billing = ComponentName("com.android.vending", "Billing")
        // A service answering the billing bind action is registered with the package manager so
        // that billing resolves as supported.
        shadowOf(app.packageManager).addServiceIfNotPresent(billing)
        shadowOf(app.packageManager).addIntentFilterForService(billing, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        val ads = openSettings().findPreference<Preference>("ads")!!
        // The click listener returns false and purchaser stays unset, since no purchase completes
        // here.
        assertFalse(ads.onPreferenceClickListener!!.onPreferenceClick(ads))
        assertFalse(prefs.getBoolean("purchaser", false))
    }

    /** The build with a paid app: the settings screen whose resources name one. */
    class PaidSettingsActivity : com.solvivex.toolkitx.core.activity.SettingsActivity() {
        /**
         * Only app_package_paid is replaced and every other string id comes from the real
         * resources, so the screen builds as usual while the ads entry sees a paid package name.
         */
        override fun getResources(): Resources {
            val base = super.getResources()
            return object : Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun getString(id: Int) = if (id == R.string.app_package_paid) "com.example.paid" else base.getString(id)
            }
        }
    }

    @Test
    fun adsEntryOpensThePaidAppWhenTheBuildNamesOne() {
        val activity = start(PaidSettingsActivity::class.java)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment
        val ads = fragment.findPreference<Preference>("ads")!!
        // The ads click must open the paid app's store page and log a generate_lead analytics
        // event.
        ads.onPreferenceClickListener!!.onPreferenceClick(ads)
        assertEquals("market://details?id=com.example.paid", nextStarted()!!.dataString)
        assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.first == "generate_lead" })
    }

    @Test
    fun appsCategoryListsTheServedAppsAndOpensTheirStorePages() {
        val list = File.createTempFile("apps", ".json")
        list.writeText("""[{"name": "Tide Tables", "package": "com.example.tides"}, {"name": "Knots", "package": "com.example.knots"}]""")
        // The served value is a file URI pointing to a JSON array. The category must fill with one
        // preference per entry, in array order, and loading is awaited before counting.
        FirebaseRemoteConfig.getInstance().setServerValues(mapOf("apps" to list.toURI().toString()))
        val category = openSettings().findPreference<PreferenceCategory>("applications")!!
        waitFor { category.preferenceCount == 2 }
        // Loading the list also makes the drawer's applications item visible.
        assertTrue(category.isVisible && main.mNavigationView.menu.findItem(R.id.app_menu_applications).isVisible)
        val knots = category.getPreference(1)
        assertEquals("Knots", knots.title)
        knots.onPreferenceClickListener!!.onPreferenceClick(knots)
        assertEquals("market://details?id=com.example.knots", nextStarted()!!.dataString)
    }

    @Test
    fun applicationsStayHiddenWithoutAList() {
        val category = openSettings().findPreference<PreferenceCategory>("applications")!!
        // When no list is served, the category and the drawer item both stay hidden.
        assertFalse(category.isVisible || main.mNavigationView.menu.findItem(R.id.app_menu_applications).isVisible)
    }

    @Test
    fun shareRatePrivacyAndVersionStartTheirIntents() {
        val fragment = openSettings()
        // Each key is paired with the intent action its click must start. The key doubles as the
        // assertion message, so a failure names the entry.
        val actions = listOf("share" to Intent.ACTION_CHOOSER, "rate" to Intent.ACTION_VIEW, "privacy" to Intent.ACTION_VIEW,
            "version" to android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        for ((key, action) in actions) {
            val preference = fragment.findPreference<Preference>(key)!!
            // Every one of these listeners must report the click as handled by returning true.
            assertTrue(preference.onPreferenceClickListener!!.onPreferenceClick(preference))
            assertEquals(key, action, nextStarted()!!.action)
        }
    }

    @Test
    fun nightModeSwitchSetsTheModeAndRelaunches() {
        val night = openSettings().findPreference<SwitchPreferenceCompat>("night_mode")!!
        // The first click turns night mode on, sets the default mode to yes and relaunches
        // MainActivity with CLEAR_TOP; the second click sets it back to no.
        night.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val relaunch = nextStarted()!!
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        night.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun languageChangeAppliesAndRelaunchesTheMainScreenAndSystemRestoresTheSystemLocale() {
        val system = Locale.getDefault()
        val language = openSettings().findPreference<ListPreference>("language")!!
        // Assigning the value directly, with no click, must already apply the German locale and
        // relaunch MainActivity with localeChanged and CLEAR_TOP.
        language.value = "de"
        assertEquals("de", Locale.getDefault().language)
        val relaunch = nextStarted()!!
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.getBooleanExtra("localeChanged", false) && relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // An empty value must restore the default locale captured before the test changed it.
        language.value = ""
        assertEquals(system, Locale.getDefault())
    }
}
