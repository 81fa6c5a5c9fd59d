package com.fishes.lib.app.billing

import android.os.Bundle
import common.app.toolkit.core.BillingHandler

/** Billing of the fish browser. */
open class BillingListener : BillingHandler() {

    /** A screen that opens the pack choice. */
    interface Callback {
        fun openPackageChooser(extras: Bundle)
    }
}
