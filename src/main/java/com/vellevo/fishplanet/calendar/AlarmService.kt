package com.vellevo.fishplanet.calendar

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.preference.PreferenceManager

class AlarmService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scheduleAlarm(this)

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
                    settings.getString("notificationTime", "10:00")
                } catch (ex: ClassCastException) {
                    settings.edit().putString("notificationTime", "10:00").commit()
                }

                val time = m.b.a.h_2.a(settings.getString("notificationTime", "10:00"))
                val date = m.b.a.g_2.t()
                val dateTime = date.a(time.a()).b(time.b())

                // Current local time of day from the system clock's epoch second and zone offset
                val clock = m.b.a.a.b()
                c.g.b.b.b0.f_2.a(clock, "clock")
                val now = clock.a()
                val offset = (clock as m.b.a.a.a_2).e.b().a(now)
                var secondOfDay = (now.a() % 86400L + offset.k()) % 86400L
                if (secondOfDay < 0L) {
                    secondOfDay += 86400L
                }
                val currentTime = m.b.a.h_2.a(secondOfDay, now.b())
                var d = when {
                    time.c(currentTime) -> 1L
                    else -> 0L
                }

                val dateTimeMillis = dateTime
                        .a(d)
                        .a(m.b.a.q.j())
                        .c() * 1000

                val pendingIntent = getBroadcastIntent(context, PendingIntent.FLAG_CANCEL_CURRENT)
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        dateTimeMillis,
                        pendingIntent
                )
            } else {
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
