/*
 * Robolectric tests drive MainActivity and its settings screen through real clicks and views. They
 * check the title and drawer items, the forecast rows, the activities and dialogs that row buttons
 * open, and the alarm set at start. Most tests start the screen with the base class's helpers and
 * read rows by position: row 0 is a header and fish rows follow, so the expected names depend on
 * the list's order. The last tests call FishingForecast, DayForecast, ForecastSettings and
 * SolarCalculator directly with fixed dates and places, to pin the forecast rules and the sun's
 * position.
 */
package com.MpFish.FishPlanet.Calendar

import android.app.AlarmManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.fishes.lib.app.data.Fish
import com.fishes.lib.app.data.FishSelection
import com.forecast.core.base.data.FishingForecast
import com.forecast.core.base.data.ForecastParameters
import com.forecast.core.base.data.ForecastRepository
import com.solvivex.toolkitx.core.fragment.SettingsFragment
import com.solvivex.toolkitx.maps.LocationManager
import com.vellevo.android.core.forecast.location.LocationInfo
import com.vellevo.common.core.forecast.DayForecast
import com.vellevo.common.core.forecast.ForecastSettings
import com.vellevo.common.core.forecast.SolarCalculator
import com.vellevo.fishplanet.calendar.FishDetailActivity
import com.vellevo.fishplanet.calendar.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app's start, the main screen, its forecast list and the "moon" setting. */
@Config(qualifiers = "h2000dp")
class MainTest : AppTest() {
    /**
     * On a fresh start, row 1 must be Pike with either a percentage or Spawning, and row 3 must
     * show a dash instead of a value.
     */
    @Test
    fun startShowsTheDrawerAndAForecastRowPerFishAndSchedulesTheAlarm() {
        val activity = start(MainActivity::class.java)
        assertEquals("Fishing Calendar", activity.title)
        val drawer = activity.mNavigationView.menu
        assertEquals("Map", drawer.findItem(R.id.app_menu_map).title)
        assertEquals("Fish packs", drawer.findItem(R.id.app_menu_packages).title)
        val list = rows(activity)
        assertTrue(text(row(list, 0), R.id.forecast_header).isNotEmpty())
        assertEquals("Pike", text(row(list, 1), R.id.forecast_name))
        assertTrue(text(row(list, 1), R.id.forecast_value).matches(Regex("\\d+%|Spawning")))
        assertEquals("—", text(row(list, 3), R.id.forecast_value))
        // The alarm only has to appear eventually, so the AlarmManager shadow is polled through
        // waitFor rather than asserted at once.
        waitFor { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun rowsFollowTheChosenFishesAndTheLocationButtonOpensThePicker() {
        // Fish ids 2 and 5 are added to the selection before the screen starts, so the list is
        // built from that selection and Common carp must land at row 2.
        FishSelection(app).apply { toggle(app, 2, true); toggle(app, 5, true) }
        val activity = start(MainActivity::class.java)
        val list = rows(activity, 3)
        assertEquals("Common carp", text(row(list, 2), R.id.forecast_name))
        // The location button must start the picker for a result under
        // LocationManager.REQUEST_LOCATION, so that the chosen place comes back through
        // onActivityResult.
        activity.onClickLocation(View(activity))
        assertEquals(LocationManager.REQUEST_LOCATION, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun aNewPlaceChangesTheOpenListsRowsWhoseIdsTheHeaderNeverShares() {
        val list = rows(start(MainActivity::class.java))
        // The place (-80, 0) is set while the list is open, and row 1 must refresh to match. The
        // expected text comes from the same repository forecast for that place: "n%" when the
        // value is zero or more, Spawning when it is negative.
        LocationManager.getInstance(app).updateLocation(-80.0, 0.0, true)
        val pike = ForecastRepository.getInstance(app).forecasts.first { it.species.id == 1 }
        val value = pike.valueFor(ForecastParameters(place = LocationInfo(-80.0, 0.0)))
        waitFor { text(row(list, 1), R.id.forecast_value) == if (value >= 0) "$value%" else "Spawning" }
        // The header and the first fish row need distinct item ids, or RecyclerView could treat
        // them as one item when the list changes.
        assertNotEquals(list.adapter!!.getItemId(0), list.adapter!!.getItemId(1))
    }

    @Test
    fun rowHooksOpenDetailChartInfoAndPacks() {
        supplyLicenceKey()
        val activity = start(MainActivity::class.java)
        val list = rows(activity)
        row(list, 1).findViewById<View>(R.id.forecast_surface).performClick()
        // Tapping the row surface opens the detail screen with Pike's id 1 as a long extra; 0 is
        // only the default read when the extra is missing.
        assertEquals(1L, nextStarted()!!.getLongExtra(FishDetailActivity.EXTRA_BASE_ID, 0))
        row(list, 1).findViewById<View>(R.id.forecast_chart).performClick()
        // Each result is read from the latest dialog or started intent right after its click. The
        // order of clicks therefore matters, because a later dialog replaces an earlier one as the
        // latest.
        assertEquals(28, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
        row(list, 1).findViewById<View>(R.id.forecast_info).performClick()
        assertEquals("market://details?id=com.MpFish.FishPlanet", nextStarted()!!.dataString)
        assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.forecast_pack).visibility)
        row(list, 3).findViewById<View>(R.id.forecast_pack).performClick()
        assertEquals(2, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
    }

    @Test
    fun leavingBeforeTheListsBackgroundWorkRunsLetsItFinish() {
        val errors = java.util.Vector<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected instead of crashing, so a failure in
        // the list's background work after destroy reaches the final assertion. The previous
        // handler is put back before that assertion runs.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        // every background thread kept busy, so that the list's work runs once the screen is gone
        val busy = CountDownLatch(1)
        // Dispatchers.IO runs at most 64 threads, or one per processor if that is more, so this
        // many blocked jobs occupy all of them.
        repeat(64.coerceAtLeast(Runtime.getRuntime().availableProcessors())) { GlobalScope.launch(Dispatchers.IO) { busy.await() } }
        val main = controller(MainActivity::class.java)
        val list = main.get().findViewById<RecyclerView>(android.R.id.list)
        // The activity is fully torn down while the list's work still waits for a thread; only
        // afterwards is the latch released.
        main.pause().stop().destroy()
        busy.countDown()
        // The wait ends on the first collected error or once the adapter holds 13 items, which
        // shows that the work completed on a destroyed screen.
        waitFor { errors.isNotEmpty() || list.adapter!!.itemCount == 13 }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun longPressClosesAnOpenRow() {
        // The cast requires each fish row's root view to be a SwipeLayout.
        val swipe = row(rows(start(MainActivity::class.java)), 1) as SwipeLayout
        swipe.open(false)
        assertEquals(SwipeLayout.Status.Open, swipe.openStatus)
        swipe.findViewById<View>(R.id.forecast_surface).performLongClick()
        // Robolectric draws no frames, so the close animation is stepped by hand: 30 steps of 20
        // ms of main-looper time (600 ms in all), each followed by computeScroll.
        repeat(30) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); swipe.computeScroll() }
        assertEquals(SwipeLayout.Status.Close, swipe.openStatus)
    }

    @Test
    fun moonSettingAppliesToEveryForecast() {
        val main = start(MainActivity::class.java)
        // The result of rows(main) is unused; the call only runs before the setting is changed.
        rows(main)
        main.onNavigationItemSelected(main.mNavigationView.menu.findItem(R.id.app_menu_settings))
        val settings = startResolved(nextStarted()!!) as com.vellevo.fishplanet.calendar.SettingsActivity
        (settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment)
            .findPreference<SwitchPreferenceCompat>("moon")!!.performClick()
        // A single click of the switch must leave every forecast already in the repository with
        // moon off, not only forecasts created later.
        assertTrue(ForecastRepository.getInstance(app).forecasts.all { !it.moon })
    }

    /**
     * This is the same Pike as list row 1 (id 1); copy(available = false) below derives the
     * variant without an owned pack from it.
     */
    private val pike = Fish(1, "Pike", "Esox lucius", 1, 0, 9, 11, 3, 4, Fish.DAY)

    /**
     * Forecasts are asked for at 08:00 UTC of the given day, so the results do not depend on the
     * test machine's zone.
     */
    private fun parameters(date: LocalDate) = ForecastParameters(dateTime = date.atTime(8, 0).atZone(ZoneOffset.UTC))

    /**
     * The expected 0.6 for 1 July means July is two months out of season: 1 − 2 × 0.2 = 0.6.
     */
    @Test
    fun forecastRules() {
        // spawning months give SPAWNING, a pack not owned gives NO_FORECAST
        assertEquals(FishingForecast.SPAWNING, FishingForecast(pike, true).valueFor(parameters(LocalDate.of(2026, 3, 20))))
        // The October date is in season (see below), yet NO_FORECAST still wins, so availability
        // is checked before the season.
        assertEquals(FishingForecast.NO_FORECAST, FishingForecast(pike.copy(available = false), true).valueFor(parameters(LocalDate.of(2026, 10, 1))))
        // in season with the moon off: season 1 times the noon sun
        val october = FishingForecast(pike, false).valueFor(parameters(LocalDate.of(2026, 10, 1)))
        assertTrue(october in 80..100)
        // the moon lowers a quarter-moon day and leaves a new-moon day
        val quarter = DayForecast(pike, LocalDate.of(2026, 1, 26))
        assertNotEquals(ForecastSettings(true).rate(quarter, false), ForecastSettings(false).rate(quarter, false))
        val newMoon = DayForecast(pike, LocalDate.of(2026, 1, 18))
        assertEquals(ForecastSettings(false).rate(newMoon, false), ForecastSettings(true).rate(newMoon, false), 0.01f)
        // out of season: 0.2 less per month away
        assertEquals(0.6, DayForecast(pike, LocalDate.of(2026, 7, 1)).season, 1e-9)
    }

    @Test
    fun solarPositionMatchesTheAlmanac() {
        // 21 June 2024, 12:00 UTC, at 0°N 0°E: the sun stands 66.56° high, about 1° east of north
        val position = SolarCalculator.positionAt(ZonedDateTime.of(2024, 6, 21, 12, 0, 0, 0, ZoneOffset.UTC), 0.0, 0.0)
        // Azimuth counts degrees east of north, so 1.0 expects the sun just past due north. The
        // tolerances are 0.1° on elevation and 0.3° on azimuth.
        assertEquals(66.56, position.elevation, 0.1)
        assertEquals(1.0, position.azimuth, 0.3)
    }
}
