/*
 * Closes the swipe layout around a forecast item when it is long-pressed.
 */
package com.vellevo.fishplanet.calendar.fragments

import android.view.View
import com.daimajia.swipe.SwipeLayout
import com.forecast.ui.list.items.ForecastItem
import com.mikepenz.fastadapter.FastAdapter

class SwipeCloseClickListener : ForecastItem.LongClickHook() {

    /**
     * The cast expects the item view's direct parent to be a SwipeLayout; position and fastAdapter
     * are not used, and returning true consumes the long click.
     */
    override fun onLongClick(v: View, position: Int, fastAdapter: FastAdapter<ForecastItem>, item: ForecastItem): Boolean {

        // the item view sits inside a SwipeLayout
        (v.parent as SwipeLayout).close()

        return true
    }
}
