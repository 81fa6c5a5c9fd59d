// Stand-in for MPAndroidChart's LineDataSet: a labelled series of entries.
package com.github.mikephil.charting.data

class LineDataSet(private val entries: List<Entry>, val label: String) {
    val entryCount: Int
        get() = entries.size

    fun getEntryForIndex(index: Int): Entry = entries[index]
}
