/*
 * Robolectric tests check the daily alarm that AlarmService schedules from the notificationTime
 * preference and the notification AlarmReceiver posts when it fires. They also cover the paths
 * that reschedule the alarm: boot, receipt of the alarm itself, and a new time chosen in settings.
 * Scheduled times are read back from Robolectric's AlarmManager shadow and converted to local
 * date-times for comparison.
 */
package com.MpFish.FishPlanet.Calendar

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.preference.ListPreference
import com.solvivex.toolkitx.core.fragment.SettingsFragment
import com.vellevo.fishplanet.calendar.AlarmReceiver
import com.vellevo.fishplanet.calendar.AlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import settings.store.base.SettingsStore

/** The daily forecast notification. */
class NotifyTest : AppTest() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * The trigger time in epoch milliseconds is carried from java.time into threetenbp and placed
     * in the system default zone, so it can be compared with LocalDate.now() values.
     */
    private fun scheduledAt() = java.time.Instant.ofEpochMilli(alarms.peekNextScheduledAlarm()!!.triggerAtTime).let {
        org.threeten.bp.Instant.ofEpochMilli(it.toEpochMilli()).atZone(ZoneId.systemDefault()).toLocalDateTime()
    }

    private fun schedule(time: String) {
        // commit writes synchronously, so scheduleAlarm reads the new time.
        prefs.edit().putString("notificationTime", time).commit()
        AlarmService.scheduleAlarm(app)
    }

    @Test
    fun alarmIsSetTodayOrTomorrowAtTheTime() {
        // 23:59 is normally still ahead today, while 00:01 has normally passed and moves to
        // tomorrow. Seconds and nanos are cleared because the stored trigger time may carry them.
        schedule("23:59")
        assertEquals(LocalDate.now().atTime(23, 59), scheduledAt().withSecond(0).withNano(0))
        schedule("00:01")
        assertEquals(LocalDate.now().plusDays(1).atTime(0, 1), scheduledAt().withSecond(0).withNano(0))
    }

    @Test
    fun notificationOffCancelsTheAlarm() {
        schedule("10:00")
        prefs.edit().putBoolean("notification", false).commit()
        // Rescheduling with notification off must cancel the alarm set just before, leaving none.
        AlarmService.scheduleAlarm(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    private fun receive(action: String) = AlarmReceiver().onReceive(app, Intent(action))

    @Test
    fun receiverPostsTheTopSpeciesAtTheSavedLocationAndReschedules() {
        // With a saved location, exactly one notification must be posted with one to five lines,
        // each in the form "name - value;", and the next alarm must be set.
        SettingsStore.setup(app).geoPreferences.saveLastLocation(60.2, 24.9)
        receive("com.MpFish.FishPlanet.FishingCalendar.Notification")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val lines = notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString().trim().lines()
        assertTrue(lines.size in 1..5)
        assertTrue(lines.all { it.matches(Regex(".+ - (\\d+%|Spawning);")) })
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
    }

    @Test
    fun receiverPostsNothingWithoutSavedLocation() {
        receive("com.MpFish.FishPlanet.FishingCalendar.Notification")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun bootStartsTheServiceWhichReschedules() {
        receive(Intent.ACTION_BOOT_COMPLETED)
        val service = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, service.component!!.className)
        // The intent the boot receiver started is fed into a built service, which is run through
        // create and one start command with id 1.
        val started = shadowOf(Robolectric.buildService(AlarmService::class.java, service).create().startCommand(0, 1).get())
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
        // a service started for the foreground shows its notification, and stops once done
        assertTrue(started.lastForegroundNotification != null && started.isStoppedBySelf)
    }

    @Test
    fun choosingTheTimeInSettingsReschedules() {
        val settings = start(com.vellevo.fishplanet.calendar.SettingsActivity::class.java)
        (settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment)
            .findPreference<ListPreference>("notificationTime")!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 4, 0)
        idle()
        assertEquals(LocalTime.of(4, 0), scheduledAt().toLocalTime().withSecond(0).withNano(0))
    }
}
