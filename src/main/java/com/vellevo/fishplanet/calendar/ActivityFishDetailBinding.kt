/*
 * Hand-written binding for the fish detail layout. The constructor looks up the views once; public
 * fields hand the calendar and link views to the screen, and the private views are driven through
 * setters. Setters only store values, and nothing reaches the views until executePendingBindings
 * copies all five at once. Callers therefore set what changed and then call it. Values never set
 * stay null or false, which clear the texts, image and chart and hide the loading view.
 */
package com.vellevo.fishplanet.calendar

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.MpFish.FishPlanet.Calendar.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

/** The views of activity_fish_detail and its bound values, applied by executePendingBindings. */
class ActivityFishDetailBinding private constructor(root: View) : ViewDataBinding(root) {
    /**
     * The lookups run at construction, so bind must receive the inflated detail root; a missing id
     * fails right there.
     */
    val calendarView: MaterialCalendarView = root.findViewById(R.id.calendarView)
    val linkToFishPhotos: View = root.findViewById(R.id.linkToFishPhotos)
    val linkToFishPlanet: View = root.findViewById(R.id.linkToFishPlanet)
    val linkToFishPlanetInstall: View = root.findViewById(R.id.linkToFishPlanetInstall)
    val linkToFishPlanetNames: View = root.findViewById(R.id.linkToFishPlanetNames)
    private val nameView: TextView = root.findViewById(R.id.name)
    private val scientificNameView: TextView = root.findViewById(R.id.scientificName)
    private val imageView: ImageView = root.findViewById(R.id.image)
    private val chart: LineChart = root.findViewById(R.id.chart)
    private val loadingView: View = root.findViewById(R.id.loading)

    private var name: String? = null
    private var scientificName: String? = null
    private var image: Drawable? = null
    private var chartData: LineData? = null
    private var loading = false

    /**
     * Like every setter here, this only stores the value; the view changes at the next
     * executePendingBindings.
     */
    fun setName(name: String?) {
        this.name = name
    }

    fun setScientificName(scientificName: String?) {
        this.scientificName = scientificName
    }

    fun setImage(image: Drawable?) {
        this.image = image
    }

    fun setChartData(chartData: LineData?) {
        this.chartData = chartData
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Applies every stored value on each call, whether it changed or not. Loading false uses GONE,
     * so the hidden view takes no space.
     */
    override fun executePendingBindings() {
        nameView.text = name
        scientificNameView.text = scientificName
        imageView.setImageDrawable(image)
        chart.data = chartData
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * This is the only way to build the binding, because the constructor is private.
         */
        fun bind(view: View) = ActivityFishDetailBinding(view)
    }
}
