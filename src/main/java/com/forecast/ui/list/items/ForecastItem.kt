/*
 * Wraps one species' FishingForecast as a FastAdapter row. The day's value is computed once, at
 * construction, and bound as a percent or as a spawning or no-forecast text; the pack button shows
 * only when packageExpired is set. The nested hooks attach clicks to the row's views: the surface
 * opens the fish detail, the chart lists a value per day, info goes through the menu actions, and
 * the pack button asks the hosting activity for the pack choice. The identifier lets the diff
 * callback match rows across updates.
 */
package com.forecast.ui.list.items

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.MpFish.FishPlanet.Calendar.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.LongClickEventHook
import com.forecast.core.base.data.FishingForecast
import com.forecast.core.base.data.ForecastParameters
import com.vellevo.fishplanet.calendar.FishDetailActivity
import com.forecast.core.base.billing.BillingHandler
import common.app.toolkit.core.navigation.MenuActions
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.util.concurrent.TimeUnit

/** A species' forecast for the request's day; the chart lists the days of the period ahead. */
class ForecastItem(
    val forecast: FishingForecast,
    val request: ForecastParameters,
    private val period: Long,
    private val periodUnit: TimeUnit,
    val packageExpired: Boolean
) : AbstractItem<ForecastItem.ViewHolder>() {
    /**
     * Computed once, so a later change to the request or the moon setting needs a new item.
     */
    val value = forecast.valueFor(request)

    /**
     * Example: species 42 gives (type shl 32) or 42, so two rows share an id only when they show
     * the same species.
     */
    init {
        // the row type in the upper bits keeps the rows' ids apart from the header's
        identifier = (R.id.forecast_item.toLong() shl 32) or forecast.species.id.toLong()
    }

    override val type = R.id.forecast_item
    override val layoutRes = R.layout.item_forecast

    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val context = holder.itemView.context
        holder.name.text = forecast.species.name
        holder.value.text = text(context, value)
        // Uses the constructor's flag, which is read apart from forecast.packageExpired.
        holder.pack.visibility = if (packageExpired) View.VISIBLE else View.GONE
    }

    /** The forecast of each day of the period ahead. */
    fun periodForecast(context: android.content.Context): List<String> {
        val start = request.dateTime.toLocalDate()
        // Example: period 7 in TimeUnit.DAYS gives days 0..6 from the request's date. toDays
        // truncates, so 36 hours gives 1 day and under 24 hours gives an empty list.
        return (0 until periodUnit.toDays(period)).map { start.plusDays(it) }.map {
            "${it.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}: ${text(context, forecast.valueFor(request, it))}"
        }
    }

    /**
     * The two negative markers map to texts; any other value shows as a percent, e.g. 73 as "73%".
     */
    private fun text(context: android.content.Context, value: Int) = when (value) {
        FishingForecast.SPAWNING -> context.getString(R.string.fishing_spawning)
        FishingForecast.NO_FORECAST -> context.getString(R.string.text_no_forecast)
        else -> "$value%"
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val surface: View = view.findViewById(R.id.forecast_surface)
        val name: TextView = view.findViewById(R.id.forecast_name)
        val value: TextView = view.findViewById(R.id.forecast_value)
        val chart: View = view.findViewById(R.id.forecast_chart)
        val info: View = view.findViewById(R.id.forecast_info)
        val pack: View = view.findViewById(R.id.forecast_pack)
    }

    /** A tap on the row opens the fish's detail. */
    class OpenClickHook : ClickEventHook<ForecastItem>() {
        /**
         * Returns null for other holder types, such as the header's, so those rows get no click.
         */
        override fun onBind(viewHolder: RecyclerView.ViewHolder) = (viewHolder as? ViewHolder)?.surface

        override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<ForecastItem>, item: ForecastItem) {
            // The species id goes in as a Long extra.
            v.context.startActivity(Intent(v.context, FishDetailActivity::class.java)
                .putExtra(FishDetailActivity.EXTRA_BASE_ID, item.forecast.species.id.toLong()))
        }
    }

    /** The chart button lists the forecast of the days ahead. */
    class ChartClickHook : ClickEventHook<ForecastItem>() {
        override fun onBind(viewHolder: RecyclerView.ViewHolder) = (viewHolder as? ViewHolder)?.chart

        override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<ForecastItem>, item: ForecastItem) {
            // With a null item listener the rows only display the values.
            AlertDialog.Builder(v.context)
                .setTitle(item.forecast.species.name)
                .setItems(item.periodForecast(v.context).toTypedArray(), null)
                .show()
        }
    }

    /** The info button opens the species in the fish details app, or its store page. */
    class InfoClickHook : ClickEventHook<ForecastItem>() {
        override fun onBind(viewHolder: RecyclerView.ViewHolder) = (viewHolder as? ViewHolder)?.info

        override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<ForecastItem>, item: ForecastItem) {
            // Sends the species id under the same extra key that OpenClickHook uses.
            MenuActions.handleMenuItem(v.context, R.id.actions_fish_details, "from list",
                Intent().putExtra(FishDetailActivity.EXTRA_BASE_ID, item.forecast.species.id.toLong()))
        }
    }

    /** The pack button of a species whose pack is not owned opens the pack choice. */
    class PackageClickHook : ClickEventHook<ForecastItem>() {
        override fun onBind(viewHolder: RecyclerView.ViewHolder) = (viewHolder as? ViewHolder)?.pack

        override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<ForecastItem>, item: ForecastItem) {
            val extras = Bundle()
            extras.putLong(FishDetailActivity.EXTRA_BASE_ID, item.forecast.species.id.toLong())
            (v.context as? BillingHandler.Host)?.openPackages(extras)
        }
    }

    /** A long press on the row. */
    abstract class LongClickHook : LongClickEventHook<ForecastItem>() {
        /**
         * Binds long presses to the row surface; subclasses supply onLongClick.
         */
        override fun onBind(viewHolder: RecyclerView.ViewHolder) = (viewHolder as? ViewHolder)?.surface
    }
}
