/*
 * Times named steps: startTracking stores an elapsedRealtime stamp under the name, and
 * stopTracking removes it and logs the difference; a stop without a start logs nothing.
 */
package com.vellevo.android.core.billing

import android.os.SystemClock
import timber.log.Timber

/** Logs how long a named step took. */
object Tracker {
    private val started = mutableMapOf<String, Long>()

    fun startTracking(name: String) {
        started[name] = SystemClock.elapsedRealtime()
    }

    fun stopTracking(name: String) {
        started.remove(name)?.let { Timber.d("%s took %d ms", name, SystemClock.elapsedRealtime() - it) }
    }
}
