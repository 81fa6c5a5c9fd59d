// Stand-in for Fabric Crashlytics (not served here): reports go to the local log only.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore

/**
 * The core's disabled flag is never read here; in Fabric it turns reporting off.
 */
class Crashlytics private constructor(val core: CrashlyticsCore) {
    class Builder {
        private var core = CrashlyticsCore.Builder().build()

        fun core(core: CrashlyticsCore) = apply { this.core = core }

        fun build() = Crashlytics(core)
    }

    companion object {
        @JvmStatic
        fun log(message: String) {
            Log.i("CrashlyticsCore", message)
        }

        @JvmStatic
        fun log(priority: Int, tag: String, message: String) {
            Log.println(priority, tag, message)
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.w("CrashlyticsCore", "non-fatal", throwable)
        }
    }
}
