/*
 * Posts a daily fishing forecast notification and keeps the alarm chain going. A boot broadcast
 * only starts AlarmService, which re-arms the alarm. Any other broadcast, such as the one built in
 * AlarmService.getBroadcastIntent, builds the notification from the saved location's forecast and
 * then calls AlarmService.scheduleAlarm for the next run. If showForecastNotification throws, the
 * exception goes to Crashlytics and scheduleAlarm is skipped for that run.
 */
package com.vellevo.fishplanet.calendar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.MpFish.FishPlanet.Calendar.R
import com.forecast.core.base.data.FishingForecast
import com.forecast.core.base.data.ForecastRepository
import com.vellevo.android.core.forecast.ForecastRequest
import com.vellevo.android.core.forecast.location.ForecastLocation
import com.crashlytics.android.Crashlytics
import com.solvivex.toolkitx.maps.LocationManager
import org.threeten.bp.ZonedDateTime
import timber.log.Timber

class AlarmReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Fixed id for the forecast notification, so each new post replaces the previous one
         * instead of stacking.
         */
        @JvmStatic
        fun getNotificationId() = 10345

        /**
         * Used after boot. On Android 8 and up a service started this way must call
         * startForeground soon, which AlarmService.onStartCommand does before its work.
         */
        fun startUpdateService(context: Context) {
            Timber.i("starting notification update service")
            val serviceIntent = Intent(context, AlarmService::class.java)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }

        fun showForecastNotification(context: Context) {
            val today = ZonedDateTime.now()
            val location = LocationManager.getInstance(context).savedLocation

            // With no saved location the method returns without posting anything.
            if (location != null) {
                val forecastLocation = ForecastLocation(today, location)
                val queryBuilder = ForecastRequest(dateTime = today)
                        .forDate(today)

                // The location is updated before its locationInfo is read into the request below.
                forecastLocation.update()

                val request = queryBuilder.withLocation(forecastLocation.locationInfo)
                        .forLocation(location, context)

                val repository = ForecastRepository.getInstance(context)
                val forecast = repository.source.fetch(request)
                var logMessage = ""
                var i = 0

                // Builds at most five lines of the form "name - value%". Entries below
                // FishingForecast.SPAWNING are skipped before i is touched, so only written lines
                // count.
                for (species in forecast) {
                    // The cast assumes each entry's value is an Int; any other type throws and
                    // ends up in onReceive's catch.
                    val forecastValue = species["value"] as Int
                    val speciesName = species["key"].toString()
                    var speciesForecast = species["value"].toString() + "%"

                    if (forecastValue < FishingForecast.SPAWNING)
                        continue

                    // A value of -1 is shown as the spawning text instead of a percentage.
                    if (speciesForecast == "-1%") {
                        speciesForecast = context.getString(R.string.fishing_spawning)
                    }

                    logMessage += "$speciesName - $speciesForecast;\n"

                    // The check uses the value of i from before the increment, so the loop stops
                    // right after the fifth written line, when i was 4.
                    if (i++ >= 4) {
                        break
                    }
                }

                // Tapping opens MainActivity with its declared parent stack behind it, so Back
                // goes up that hierarchy.
                val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(context)
                stackBuilder.addParentStack(MainActivity::class.java)
                val resultIntent = Intent(context, MainActivity::class.java)
                stackBuilder.addNextIntent(resultIntent)

                val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // From Android 8 on a notification needs a channel; creating one with an id that
                // already exists adds no second channel, so repeating this on each run is
                // harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name = context.getString(R.string.app_title_fish_planet_calendar)

                    val mChannel = NotificationChannel("FishPlanet.Calendar.Forecast", name, NotificationManager.IMPORTANCE_DEFAULT)
                    mNotificationManager.createNotificationChannel(mChannel)
                }

                // This channel id must match the one created above, or the notification is not
                // shown on Android 8 and up.
                val mBuilder = NotificationCompat.Builder(context, "FishPlanet.Calendar.Forecast")
                mBuilder.setDefaults(Notification.DEFAULT_ALL)
                mBuilder.setAutoCancel(true)

                // From Lollipop on, the small icon is drawn as a mask only, hence the separate
                // notification drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.ic_notification)
                } else {
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher_fish_planet_calendar)
                }

                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources,
                        R.mipmap.ic_launcher_fish_planet_calendar_round))
                mBuilder.setTicker(context.getString(R.string.app_title))
                mBuilder.setContentTitle(context.getString(R.string.app_title))

                mBuilder.setContentText(logMessage)
                mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(logMessage))

                // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier PendingIntent for
                // this stack and updates it.
                val resultPendingIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
                mBuilder.setContentIntent(resultPendingIntent)

                mNotificationManager.notify(getNotificationId(), mBuilder.build())
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            try {
                showForecastNotification(context)
                AlarmService.scheduleAlarm(context)
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }
        } else {
            startUpdateService(context)
        }
    }
}
