package common.toolkit.shared.base

import android.util.Log
import com.crashlytics.android.Crashlytics
import timber.log.Timber

/** Release builds: warnings and errors go to the crash reporter, nothing to the log. */
class ReleaseTree : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Crashlytics.log(priority, tag ?: "", message)
        if (t != null) {
            Crashlytics.logException(t)
        }
    }
}
