package com.fishes.lib.app.data

/**
 * A species of the fish database. Months run 1..12; a period may wrap the year (10..3).
 * activity: when the species feeds most, by daylight (DAY), at dusk and dawn (TWILIGHT) or at NIGHT.
 */
data class Fish(
    val id: Int,
    val name: String,
    val scientificName: String,
    val categoryId: Int,
    val pack: Long,
    val seasonFrom: Int,
    val seasonTo: Int,
    val spawningFrom: Int,
    val spawningTo: Int,
    val activity: Int,
    val available: Boolean = true
) {
    override fun toString() = name

    companion object {
        const val DAY = 0
        const val TWILIGHT = 1
        const val NIGHT = 2

        /** Whether the month lies in from..to, which may wrap the year. */
        fun inMonths(month: Int, from: Int, to: Int) = if (from <= to) month in from..to else month >= from || month <= to
    }
}
