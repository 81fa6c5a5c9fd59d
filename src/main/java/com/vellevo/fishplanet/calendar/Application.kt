/*
 * Starts the calendar app: after the base class sets the instance, it loads time-zone data for the
 * threetenbp calls in the alarm code, creates the LocationManager instance, loads modules, starts
 * and stops tracking, then initializes Firebase.
 */
package com.vellevo.fishplanet.calendar

import com.vellevo.android.core.ModuleLoader
import com.vellevo.android.core.MpFishApplication
import com.vellevo.android.core.billing.Tracker
import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import com.solvivex.toolkitx.maps.LocationManager

class Application : MpFishApplication() {

    override fun onCreate() {
        super.onCreate()

        AndroidThreeTen.init(applicationContext)

        LocationManager
                .getInstance(applicationContext)

        ModuleLoader
                .load(applicationContext)

        Tracker.startTracking("")
        Tracker.stopTracking("")

        FirebaseApp.initializeApp(this)
    }
}
