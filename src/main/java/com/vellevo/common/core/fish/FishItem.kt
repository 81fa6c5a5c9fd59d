package com.vellevo.common.core.fish

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.MpFish.FishPlanet.Calendar.R
import com.fishes.lib.app.data.Fish

/** A species as the detail screen shows it. */
class FishItem(val fish: Fish) {
    val name: String
        get() = fish.name
    val scientificName: String
        get() = fish.scientificName
    val baseId: Long
        get() = fish.id.toLong()

    /** The drawable named by the format and the base id, or the placeholder fish. */
    fun imageFor(context: Context, format: String): Drawable? {
        val id = context.resources.getIdentifier(String.format(format, baseId), "drawable", context.packageName)
        return ContextCompat.getDrawable(context, if (id != 0) id else R.drawable.fish_placeholder)
    }

    companion object {
        const val imageNameFormatSmall = "fish_%d_small"
    }
}
