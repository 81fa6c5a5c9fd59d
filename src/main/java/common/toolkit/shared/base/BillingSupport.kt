package common.toolkit.shared.base

import android.content.Context
import com.anjlab.android.iab.v3.BillingProcessor

object BillingSupport {
    /** True when the device has the in-app billing service. */
    fun isSupported(context: Context) = BillingProcessor.isIabServiceAvailable(context)
}
