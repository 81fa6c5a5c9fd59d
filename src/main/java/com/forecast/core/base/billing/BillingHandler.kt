package com.forecast.core.base.billing

import android.content.Context
import android.os.Bundle
import com.anjlab.android.iab.v3.BillingProcessor
import com.forecast.core.base.data.ForecastRepository

/** Billing of the forecast screens: purchases reach the repository's forecasts at once. */
open class BillingHandler : common.app.toolkit.core.BillingHandler() {

    /** A screen that opens the pack choice. */
    interface Host {
        fun openPackages(extras: Bundle)
    }

    fun refreshPurchases(context: Context, processor: BillingProcessor) {
        applyPurchases(context, processor)
        ForecastRepository.getInstance(context).source.reload()
    }
}
