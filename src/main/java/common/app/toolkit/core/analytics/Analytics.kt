/*
 * Sends Firebase Analytics events that carry a single string parameter. logScreen reuses logEvent
 * with the screen-view event and the screen-name parameter instead of the default "value".
 */
package common.app.toolkit.core.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    fun logScreen(context: Context, screenName: String) {
        logEvent(context, FirebaseAnalytics.Event.SCREEN_VIEW, screenName, FirebaseAnalytics.Param.SCREEN_NAME)
    }

    fun logEvent(context: Context, event: String, value: String, param: String = "value") {
        val bundle = Bundle()
        bundle.putString(param, value)
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
    }
}
