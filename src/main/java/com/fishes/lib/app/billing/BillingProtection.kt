package com.fishes.lib.app.billing

import android.content.Context
import android.content.pm.PackageManager

/**
 * The app's licence key for in-app billing, from the application's meta-data LICENSE_KEY. The app
 * ships none, so it has no billing processor.
 */
object BillingProtection {
    const val LICENSE_KEY = "com.MpFish.FishPlanet.LICENSE_KEY"

    fun key(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(LICENSE_KEY) ?: ""
}
