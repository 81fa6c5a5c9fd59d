package com.vellevo.android.core.billing

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.anjlab.android.iab.v3.BillingProcessor
import com.fishes.lib.app.R
import com.vellevo.android.core.MpFishApplication
import common.app.toolkit.core.BillingHandler

/** The fish packs: the base pack is free, the others are owned once bought. */
class InventoryManager {
    data class Pack(val id: Long, val sku: String, val name: String)

    /** Lists the packs, the preferred ones starred and the owned ones ticked; a click buys that pack. */
    fun showPackChoice(activity: Activity, processor: BillingProcessor, preferredIds: List<Long>) {
        val packs = MpFishApplication.database.packs()
        val owned = ownedPacks(activity)
        val names = packs.map { (if (it.id in preferredIds) "★ " else "") + it.name + (if (it.id in owned) " ✓" else "") }
        AlertDialog.Builder(activity)
            .setTitle(R.string.text_packages)
            .setItems(names.toTypedArray()) { _, which -> processor.purchase(activity, packs[which].sku) }
            .show()
    }

    companion object {
        const val BASE_PACK = 0L

        /** The base pack and the packs whose products the billing processor reported as owned. */
        fun ownedPacks(context: Context): Set<Long> {
            val skus = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(BillingHandler.PURCHASES, emptySet())!!
            return MpFishApplication.database.packs().filter { it.sku in skus }.map { it.id }.toSet() + BASE_PACK
        }
    }
}
