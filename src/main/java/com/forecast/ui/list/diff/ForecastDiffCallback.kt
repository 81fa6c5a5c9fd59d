package com.forecast.ui.list.diff

import com.forecast.ui.list.items.ForecastItem
import com.mikepenz.fastadapter.diff.DiffCallback

/** Rows are the same species; their contents change with the value or the pack's state. */
class ForecastDiffCallback : DiffCallback<ForecastItem> {
    override fun areItemsTheSame(oldItem: ForecastItem, newItem: ForecastItem) = oldItem.identifier == newItem.identifier

    override fun areContentsTheSame(oldItem: ForecastItem, newItem: ForecastItem) =
        oldItem.value == newItem.value && oldItem.packageExpired == newItem.packageExpired

    override fun getChangePayload(oldItem: ForecastItem, oldItemPosition: Int, newItem: ForecastItem, newItemPosition: Int): Any? = null
}
