package common.app.toolkit.core

import android.content.Context
import common.app.toolkit.core.analytics.Analytics
import hotchemi.android.rate.OnClickButtonListener

/** Logs which button of the rate dialog was pressed on which screen. */
class RateDialogListener(private val activityName: String, private val context: Context) : OnClickButtonListener {
    override fun onClickButton(which: Int) {
        Analytics.logEvent(context, "rate_dialog", "$activityName: $which")
    }
}
