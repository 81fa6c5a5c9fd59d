package com.vellevo.fishplanet.calendar

import com.vellevo.android.core.ModuleLoader
import com.vellevo.android.core.MpFishApplication
import com.vellevo.android.core.billing.Tracker

class Application : MpFishApplication() {

    override fun onCreate() {
        super.onCreate()

        c.i.b.a.a.a.b(applicationContext)
        c.i.b.a.a.a.a(applicationContext)

        c.a.a.a.i_2.b_3
                .a(applicationContext)

        ModuleLoader
                .load(applicationContext)

        Tracker.startTracking("")
        Tracker.stopTracking("")

        c.h.a.a.a(this)
    }
}
