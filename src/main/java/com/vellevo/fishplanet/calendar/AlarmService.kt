/*
 * Schedules the daily broadcast to AlarmReceiver at the time stored in preferences, or cancels it
 * when notifications are off. The service itself only runs scheduleAlarm after boot: it goes
 * foreground when required, schedules, and stops. Each call replaces the earlier alarm, because
 * the PendingIntent always has the same target, action and request code.
 */
package com.vellevo.fishplanet.calendar

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.MpFish.FishPlanet.Calendar.R
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

class AlarmService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // started as a foreground service from Android 8 on: it shows a notification of its own until it stops
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("FishPlanet.Calendar.Service", getString(R.string.app_title_fish_planet_calendar), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            // The request code doubles as the foreground notification id, which differs from
            // AlarmReceiver's id, so the two notifications do not replace each other.
            startForeground(getPendingRequestCode(), NotificationCompat.Builder(this, channel.id).setSmallIcon(R.drawable.ic_notification).build())
        }
        scheduleAlarm(this)
        stopSelf(startId)

        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        @SuppressLint("ApplySharedPref")
        fun scheduleAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            val showNotifications = settings.getBoolean("notification", true)

            if (showNotifications) {
                try {
                    // A value stored under another type makes getString throw; it is then
                    // overwritten with the default and committed at once, so the parse below reads
                    // a string.
                    settings.getString("notificationTime", "10:00")
                } catch (ex: ClassCastException) {
                    settings.edit().putString("notificationTime", "10:00").commit()
                }

                val time = LocalTime.parse(settings.getString("notificationTime", "10:00"))
                val date = LocalDateTime.now()
                val dateTime = date.withHour(time.hour).withMinute(time.minute)

                val currentTime = LocalTime.now()
                // With "10:00": at 14:30 the alarm goes to tomorrow 10:00, at 09:15 to today
                // 10:00, and at 10:00:30 the time is already past, so tomorrow.
                val dayOffset = when {
                    time.isBefore(currentTime) -> 1L
                    else -> 0L
                }

                val dateTimeMillis = dateTime
                        .plusDays(dayOffset)
                        .atZone(ZoneId.systemDefault())
                        .toEpochSecond() * 1000

                // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so only one alarm
                // stays pending.
                val pendingIntent = getBroadcastIntent(context, PendingIntent.FLAG_CANCEL_CURRENT)
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        dateTimeMillis,
                        pendingIntent
                )
            } else {
                // FLAG_NO_CREATE returns null when no matching intent exists, so cancel runs only
                // for one made earlier.
                val pendingIntent = getBroadcastIntent(context, PendingIntent.FLAG_NO_CREATE)
                if (pendingIntent != null) {
                    alarmManager.cancel(getBroadcastIntent(context, 0))
                }
            }
        }

        private fun getBroadcastIntent(context: Context, flags: Int): PendingIntent? {
            val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
                    .setAction("com.MpFish.FishPlanet.FishingCalendar.Notification")

            return PendingIntent.getBroadcast(
                    context.applicationContext,
                    getPendingRequestCode(),
                    intent,
                    flags
            )
        }

        @JvmStatic
        fun getPendingRequestCode() = 10050
    }
}
