/*
 * A FastAdapter header row that shows dateTime as a full localized date. If dateTime is still null
 * when the row binds, the view shows no text.
 */
package com.forecast.ui.list.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.MpFish.FishPlanet.Calendar.R
import com.mikepenz.fastadapter.items.AbstractItem
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/** The list's header: the date of the forecasts. */
class ForecastHeaderItem : AbstractItem<ForecastHeaderItem.ViewHolder>() {
    var dateTime: ZonedDateTime? = null

    override val type = R.id.forecast_header
    override val layoutRes = R.layout.item_forecast_header

    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // Formatted at each bind, so a changed dateTime appears only after the row is rebound.
        holder.date.text = dateTime?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.forecast_header)
    }
}
