/*
 * Sets up process-wide behaviour at startup. A build marked debuggable gets StrictMode logging, a
 * Crashlytics core built as disabled, analytics collection turned off and Timber's DebugTree,
 * while other builds plant ReleaseTree. It then applies the saved locale and sets the app-wide
 * night mode from the "night_mode" preference that SettingsActivity also watches.
 */
package com.solvivex.toolkitx.core

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.analytics.FirebaseAnalytics
import common.toolkit.shared.base.ReleaseTree
import common.toolkit.shared.base.locale.LocaleHelper
import io.fabric.sdk.android.Fabric
import timber.log.Timber

open class StandardApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        // The debuggable flag is read from the installed package at run time, so this branch
        // follows how the APK was built.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // DEBUG

            // UI をブロックするような処理を知らせるための設定
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            // With penaltyLog only, violations are written to the log and the app keeps running.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())

            // Initialize Fabric
            val core: CrashlyticsCore = CrashlyticsCore.Builder()
                .disabled(true)
                .build()

            Fabric.with(applicationContext, Crashlytics.Builder().core(core).build())
            FirebaseAnalytics.getInstance(applicationContext).setAnalyticsCollectionEnabled(false)

            Timber.plant(Timber.DebugTree())
        } else {
            Timber.plant(ReleaseTree())
        }

        LocaleHelper.applyLocale(baseContext)

        val nightMode: Int
        val defaultSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key reads as false, so a fresh install starts in MODE_NIGHT_NO.
        if (defaultSharedPreferences.getBoolean("night_mode", false)) {
            nightMode = AppCompatDelegate.MODE_NIGHT_YES
        } else {
            nightMode = AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
}
