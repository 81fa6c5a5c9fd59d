/*
 * Keeps checked fish ids in default shared preferences as a string set, loaded on construction;
 * toggle updates the in-memory set and writes it back.
 */
package com.fishes.lib.app.data

import android.content.Context
import androidx.preference.PreferenceManager

/** The fishes checked in the chooser, kept across starts. */
class FishSelection(context: Context) {
    var checkedFishes: Set<Int> = PreferenceManager.getDefaultSharedPreferences(context)
        .getStringSet(KEY, emptySet())!!.map { it.toInt() }.toSet()
        private set

    fun toggle(context: Context, id: Int, isChecked: Boolean) {
        // Adding a present id or removing an absent one leaves the set unchanged.
        checkedFishes = if (isChecked) checkedFishes + id else checkedFishes - id
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet(KEY, checkedFishes.map { it.toString() }.toSet())
            .apply()
    }

    companion object {
        const val KEY = "fish_selection"
    }
}
