package com.vellevo.android.core

import com.solvivex.toolkitx.core.StandardApplication
import com.vellevo.android.core.billing.InventoryManager
import com.vellevo.android.core.database.DatabaseHelper

open class MpFishApplication : StandardApplication() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** The packs that hold the fish with this base id, the base pack left out. */
    fun getHasIconsForBaseData(baseId: Long): List<Long> =
        listOfNotNull(database.fish(this, baseId)?.pack?.takeIf { it != InventoryManager.BASE_PACK })

    companion object {
        lateinit var instance: MpFishApplication

        val database by lazy { DatabaseHelper() }

        val inventory by lazy { InventoryManager() }

    }

}
