/*
 * Robolectric tests cover behaviour that the app's screens share through their common base. This
 * includes the drawer and home button, remote config defaults and fetch, the ad factor and banner
 * unit, the interstitial counter on back, the rate dialog, the no-ads item, and launch extras for
 * fullscreen, orientation and language. MainActivity stands for a screen with a drawer and
 * SettingsActivity for one without. Remote values are set through setServerValues, and preferences
 * are committed, before each screen starts so that it reads them on creation.
 */
package com.MpFish.FishPlanet.Calendar

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.toolkit.lib.core.Ads
import com.vellevo.fishplanet.calendar.MainActivity
import com.vellevo.fishplanet.calendar.SettingsActivity
import common.app.toolkit.core.AdsManager
import common.app.toolkit.core.wrapper.BaseContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The shared screen base on the app's own screens. */
class StandardActivityTest : AppTest() {
    /**
     * This is the package name that prefixes the per-app remote config keys below.
     */
    private val pkg = "com.MpFish.FishPlanet.Calendar"

    /** The drawer once its slide has settled (Robolectric draws no frames, so it is stepped here). */
    private fun drawer(activity: MainActivity): DrawerLayout {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Thirty steps of 20 ms give the slide 600 ms of looper time, with computeScroll advancing
        // the drawer after each step.
        repeat(30) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
            drawer.computeScroll()
        }
        return drawer
    }

    @Test
    fun drawerOpensFromHomeMenuKeyAndBackAndItsItemsReachMenuActions() {
        val activity = start(MainActivity::class.java)
        activity.onOptionsItemSelected(fakeItem(android.R.id.home))
        assertTrue(drawer(activity).isDrawerVisible(Gravity.START))
        // Closing without animation returns the drawer to closed, so home, the menu key and back
        // are each checked from a closed drawer.
        drawer(activity).closeDrawer(Gravity.START, false)
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertTrue(drawer(activity).isDrawerVisible(Gravity.START))
        drawer(activity).closeDrawer(Gravity.START, false)
        // Back on a closed drawer opens it instead of finishing the activity.
        activity.onBackPressed()
        assertTrue(drawer(activity).isDrawerVisible(Gravity.START))
        assertFalse(activity.isFinishing)

        activity.onNavigationItemSelected(activity.mNavigationView.menu.findItem(R.id.app_menu_settings))
        // The settings item must start an intent whose only category is CATEGORY_PREFERENCE.
        assertEquals(Intent.CATEGORY_PREFERENCE, nextStarted()!!.categories.single())
        activity.onOptionsItemSelected(activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.app_menu_share))
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)
    }

    private fun fakeItem(id: Int) = org.robolectric.fakes.RoboMenuItem(id)

    @Test
    fun homeOnAScreenWithoutDrawerGoesBack() {
        val activity = start(SettingsActivity::class.java)
        activity.onOptionsItemSelected(fakeItem(android.R.id.home))
        // On a screen without a drawer, home finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteConfigAnswersTheXmlDefaultsAndTheFetchActivatesUnlessNoConfig() {
        FirebaseRemoteConfig.getInstance().setServerValues(mapOf("$pkg.adScreenOffset" to "7"))
        // The no-config extra skips the fetch, so the XML defaults apply: 5 for the interval and 2
        // for the offset, despite the served 7.
        val skipped = start(SettingsActivity::class.java, Intent().putExtra("no-config", true)).remoteConfig!!
        assertEquals(5L, skipped.getLong("$pkg.adScreenInterval"))
        assertEquals(2L, skipped.getLong("$pkg.adScreenOffset"))
        // the "apps" entry has a key and no value: it is dropped
        assertEquals("", skipped.getString("apps"))
        // A normal start fetches and activates, so after idle() the served offset 7 replaces the
        // default 2.
        val fetched = start(SettingsActivity::class.java).remoteConfig!!
        idle()
        assertEquals(7L, fetched.getLong("$pkg.adScreenOffset"))
    }

    @Test
    fun adFactorIsClampedAndTheBannerTakesThePrimaryOrFallbackUnit() {
        FirebaseRemoteConfig.getInstance().setServerValues(mapOf("$pkg.SettingsActivity.adFactor" to "150",
            "$pkg.bannerPrimary" to "primary-unit"))
        var activity = start(SettingsActivity::class.java)
        // A served factor of 150 is clamped to 100, and -5 below is clamped to 0, so the factor
        // stays within 0..100.
        assertEquals(100, AdsManager.adFactor)
        val banner = activity.findViewById<ViewGroup>(R.id.adMob).getChildAt(0) as AdView
        assertEquals("primary-unit", banner.adUnitId)
        assertEquals(android.view.View.VISIBLE, banner.visibility)

        // An empty primary unit makes the banner fall back to the built-in unit id.
        FirebaseRemoteConfig.getInstance().setServerValues(mapOf("$pkg.SettingsActivity.adFactor" to "-5", "$pkg.bannerPrimary" to ""))
        activity = start(SettingsActivity::class.java)
        assertEquals(0, AdsManager.adFactor)
        assertEquals("ca-app-pub-3940256099942544/6300978111",
            (activity.findViewById<ViewGroup>(R.id.adMob).getChildAt(0) as AdView).adUnitId)

        // A purchaser gets no banner at all, so the ad container stays empty.
        prefs.edit().putBoolean("purchaser", true).commit()
        activity = start(SettingsActivity::class.java)
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.adMob).childCount)
    }

    @Test
    fun backOnTheRootScreenCountsScreensAndForcesAnAdAtTheInterval() {
        val activity = start(SettingsActivity::class.java)
        val ad = Ads.interstitialAd!!
        // The counter starts at 4. The first back counts it to 5 with no ad; the second counts it
        // to 6 and shows the interstitial exactly once.
        prefs.edit().putInt("adScreenCounter", 4).commit()
        activity.onBackPressed()
        assertEquals(0, ad.shown)
        assertEquals(5, prefs.getInt("adScreenCounter", 0))
        start(SettingsActivity::class.java).onBackPressed()
        assertEquals(1, ad.shown)
        assertEquals(6, prefs.getInt("adScreenCounter", 0))
    }

    @Test
    fun rateDialogShowsOnceLaunchesAndDaysAreReached() {
        // The install date is four days back with four earlier launches; this start counts the
        // fifth launch, and the dialog must then show.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - 4 * 86_400_000L)
            .putInt("android_rate_launch_times", 4).commit()
        start(MainActivity::class.java)
        assertEquals(5, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0))
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun rateDialogWaitsForTheLaunchLimit() {
        start(MainActivity::class.java)
        // A first launch shows no dialog but records the install date.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertTrue(app.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0) > 0)
    }

    @Test
    fun adsItemBuysNoAdsWithABillingProcessorUnlessPurchaserAndHidesOtherwise() {
        // With no licence key the item is hidden. With a key, a billing processor exists and the
        // item shows, unless purchaser is already true.
        assertFalse(start(MainActivity::class.java).mNavigationView.menu.findItem(R.id.app_menu_ads).isVisible)
        supplyLicenceKey()
        val activity = start(MainActivity::class.java)
        val item = activity.mNavigationView.menu.findItem(R.id.app_menu_ads)
        assertTrue(item.isVisible)
        assertNotNull(activity.billingProcessor)
        prefs.edit().putBoolean("purchaser", true).commit()
        assertFalse(start(MainActivity::class.java).mNavigationView.menu.findItem(R.id.app_menu_ads).isVisible)
    }

    @Test
    fun extrasSetFullscreenAndOrientationAndTheScreenIsLoggedInItsLanguage() {
        prefs.edit().putString("language", "de").commit()
        // The saved language de must reach the activity's resources through a BaseContextWrapper
        // base context, and the last screen_view event must carry the name Settings Activity.
        val activity = start(SettingsActivity::class.java, Intent().putExtra("fullscreen", true).putExtra("orientation", "landscape"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(activity.baseContext is BaseContextWrapper)
        assertEquals("de", activity.resources.configuration.locales[0].language)
        val events = FirebaseAnalytics.getInstance(app).events
        assertEquals("Settings Activity", events.last { it.first == FirebaseAnalytics.Event.SCREEN_VIEW }.second!!.getString("screen_name"))
    }
}
