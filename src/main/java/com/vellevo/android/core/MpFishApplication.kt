package com.vellevo.android.core

import com.solvivex.toolkitx.core.StandardApplication
import com.vellevo.android.core.billing.InventoryManager
import com.vellevo.android.core.database.DatabaseHelper

open class MpFishApplication : StandardApplication() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: MpFishApplication

        val database by lazy { DatabaseHelper() }

        val inventory by lazy { InventoryManager() }

    }

}
