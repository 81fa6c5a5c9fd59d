/*
 * Turns billing callbacks into stored preferences. Initialisation, restore and purchase all call
 * onBillingUpdated. When the handler has an activity with a billing processor, that call writes
 * the owned product ids under PURCHASES and sets "purchaser" if the no-ads product is among them.
 * Billing errors are only logged. InventoryManager.ownedPacks and AdsManager.isEnabled read these
 * values back.
 */
package common.app.toolkit.core

import android.content.Context
import android.preference.PreferenceManager
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.solvivex.toolkitx.core.activity.StandardActivity
import timber.log.Timber

/**
 * Billing events of a screen. Whenever billing is initialised, restored or a product is bought,
 * the owned products are stored ("purchases"; "purchaser" when the no-ads item is owned).
 */
open class BillingHandler(private val activity: StandardActivity? = null) : BillingProcessor.IBillingHandler {

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        onBillingUpdated()
    }

    override fun onPurchaseHistoryRestored() {
        onBillingUpdated()
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Timber.w(error, "billing error %d", errorCode)
    }

    override fun onBillingInitialized() {
        onBillingUpdated()
    }

    /**
     * Open so that subclasses can react. Without an activity or processor, nothing is stored.
     */
    open fun onBillingUpdated() {
        val processor = activity?.billingProcessor ?: return
        applyPurchases(activity, processor)
    }

    fun applyPurchases(context: Context, processor: BillingProcessor) {
        // The stored set replaces the previous one, so a product no longer reported drops out, and
        // "purchaser" is recomputed each time.
        val owned = processor.listOwnedProducts().toSet()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet(PURCHASES, owned)
            .putBoolean("purchaser", context.getString(R.string.iap_noads) in owned)
            .apply()
    }

    companion object {
        const val PURCHASES = "purchases"
    }
}
