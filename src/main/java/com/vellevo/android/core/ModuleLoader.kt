package com.vellevo.android.core

import android.content.Context

/** Loads the app's modules at start: the fish database, created on the first start. */
object ModuleLoader {
    fun load(context: Context) {
        MpFishApplication.database.categories()
    }
}
