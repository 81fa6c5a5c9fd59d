/*
 * Shows one fish, chosen by a base id from an extra or from the last path segment of a view deep
 * link, with a month calendar and chart of fishing ratings from FishDetailsStateViewModel. The
 * view model's request LiveData drives everything: onCreate seeds its start date, month changes
 * and location updates replace it, and each fishingData result redraws the chart and buckets days
 * into calendar decorators. Tapping a day turns that day's rating into an all-day calendar insert
 * intent. The binding is created inside setContentView(-1), so it must exist before onCreate
 * touches any view, and onResume re-checks which external links can be shown.
 */
package com.vellevo.fishplanet.calendar

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.crashlytics.android.Crashlytics
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.TemporalAdjusters
import timber.log.Timber
import com.MpFish.FishPlanet.Calendar.R
import com.solvivex.toolkitx.maps.LocationManager
import com.appkit.android.location.LocationLiveData
import com.solvivex.toolkitx.maps.activity.StandardActivityWithLocation
import common.app.toolkit.core.navigation.MenuActions
import com.vellevo.common.core.fish.FishItem
import com.vellevo.common.core.forecast.ForecastSettings
import com.vellevo.common.core.forecast.SolarCalculator
import com.vellevo.fishplanet.calendar.model.FishDetailsStateViewModel
import com.vellevo.fishplanet.calendar.view.decorator.EmptyDecorator
import com.vellevo.fishplanet.calendar.view.decorator.FishDayDecorator
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class FishDetailActivity : StandardActivityWithLocation() {
    /**
     * Month title for the calendar; the day's millis are read in the system zone, so the title
     * follows the device's local date.
     */
    private object TitleFormatter : com.prolificinteractive.materialcalendarview.format.TitleFormatter {
        private val formatter : DateTimeFormatter = DateTimeFormatter.ofPattern("LLLL yyyy")

        override fun format(day: CalendarDay)
            : CharSequence {
            return Instant.ofEpochMilli(day.calendar.timeInMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate().format(formatter)
        }
    }

    /**
     * Index selects the link action: 0 opens photos by fish name, 1 and 2 both open fish details
     * by base id, 3 opens names; any other index does nothing, and nothing happens while no fish
     * is loaded.
     */
    private class ClickListener(private val index : Int, private val activity: FishDetailActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            when (index) {
                0  -> {
                    activity.viewModel.fish().value?.let {
                        MenuActions.handleMenuItem(activity, R.id.actions_fish_photos, "", Intent()
                            .putExtra("name", it.name)
                        )
                    }
                }
                1  -> {
                    activity.viewModel.fish().value?.let {
                        MenuActions.handleMenuItem(view.context, R.id.actions_fish_details, "", Intent()
                            .putExtra(EXTRA_BASE_ID, it.baseId)
                        )
                    }
                }
                2  -> {
                    activity.viewModel.fish().value?.let {
                        MenuActions.handleMenuItem(view.context, R.id.actions_fish_details, "", Intent()
                            .putExtra(EXTRA_BASE_ID, it.baseId)
                        )
                    }
                }
                3  -> {
                    activity.viewModel.fish().value?.let {
                        MenuActions.handleMenuItem(view.context, R.id.actions_fish_names, "", Intent()
                            .putExtra(EXTRA_BASE_ID, it.baseId)
                        )
                    }
                }
            }
        }
    }

    companion object {
        val EXTRA_BASE_ID         = "baseId"

        /** The calendar's day as a LocalDate. */
        fun localDate(calendar: Calendar): LocalDate =
            LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * Sentinel the setContentView override below recognises; any other value goes straight to the
     * platform.
     */
    override val activityName: String = "FishDetailActivity"

    override val layoutId: Int = -1

    override val coordinatorLayoutId: Int = R.id.coordinator_layout

    private val viewModel by lazy {
        ViewModelProviders.of(this@FishDetailActivity)
            .get(FishDetailsStateViewModel::class.java)
    }

    /**
     * Assigned only in setContentView(-1); onCreate reads it right after super.onCreate, so it
     * must already be set by then or access throws.
     */
    lateinit var mBinding : ActivityFishDetailBinding

    @SuppressLint("CheckResult")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // a deep link carries the base id as the last path segment
        if (Intent.ACTION_VIEW == intent.action && intent.dataString != null)
        {
            // Takes the text after the last slash, e.g. "fish/42" gives 42; a non-numeric segment
            // makes toLong throw.
            val baseIdAsString = intent.dataString!!.substring(intent.dataString!!.lastIndexOf("/") + 1)
            intent.putExtra(EXTRA_BASE_ID, baseIdAsString.toLong())}

        // Install (1) and planet (2) links share the details action; onResume shows only one of
        // them at a time.
        mBinding.linkToFishPhotos.setOnClickListener(ClickListener(0, this))
        mBinding.linkToFishPlanet.setOnClickListener(ClickListener(2, this))
        mBinding.linkToFishPlanetInstall.setOnClickListener(ClickListener(1, this))
        mBinding.linkToFishPlanetNames.setOnClickListener(ClickListener(3, this))

        mBinding.calendarView.setOnMonthChangedListener(object : OnMonthChangedListener {
            override fun onMonthChanged(widget: MaterialCalendarView, date: CalendarDay) {
                // Only moves the start date of an existing request; with no request yet the month
                // change is ignored.
                viewModel.request().value?.let {
                    viewModel.request().setValue(it.withStartDate(localDate(date.calendar)))
                }
            }

        })

        mBinding.calendarView.setOnDateChangedListener(object : OnDateSelectedListener {
            override fun onDateSelected(
                widget: MaterialCalendarView,
                date: CalendarDay,
                selected: Boolean
            ) {
                viewModel.fish().value?.let {fishItem ->
                    viewModel.request().value?.let {request ->
                        viewModel.settings().value?.let {settings ->
                            val actDate = localDate(date.calendar)
                            // The solar position uses a fixed 0/0 location, not the request's
                            // location.
                            val solarPosition = SolarCalculator
                                .positionAt(actDate, Location("dummy").apply {
                                    latitude = 0.0
                                    longitude = 0.0
                                })
                            val actFishing = settings.rate(
                                request.forecastFor(actDate)
                                    .adjustedBy(solarPosition.azimuth),
                                false
                            )
                            // Rating scaled to a whole percent for the title, e.g. 0.734 becomes
                            // 73.
                            val actIntValue = Math.round(actFishing * 100f)

                            Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.Events.TITLE, "${getString(R.string.fishing_forecast)} $actIntValue")
                                .putExtra(CalendarContract.Events.DESCRIPTION, fishItem.name)
                                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                .putExtra(CalendarContract.Events.ALL_DAY, true)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.calendar.timeInMillis)
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.calendar.timeInMillis)
                                .let {intent ->  when(intent.resolveActivity(packageManager)) {
                                    // No app handles calendar inserts, so nothing is started.
                                    null -> {
                                        // log the missing handler locally and to the crash reporter
                                        val message = "cannot find activity for calendar event handler"
                                        Timber.w(message)
                                        Crashlytics.log(Log.DEBUG, "CrashlyticsCore", message)
                                    }
                                    else -> this@FishDetailActivity.startActivity(intent)
                                }
                            }
                        }
                    }
                }
                // Clears the selection so the same day can be tapped again to create another
                // event.
                if (selected) { widget.setSelectedDate(null as Date?) }
            }
        })

        // Title is "name, scientific name", e.g. "Pike, Esox lucius", or the name alone when both
        // strings are equal.
        viewModel.fish().observe(this,
            Observer<FishItem> { item ->
                title = "${item.name}${when (item.name) { item.scientificName -> "" else -> ", ${item.scientificName}" }}"

                with(mBinding) {
                    setName(item.name)
                    setScientificName(item.scientificName)
                    setImage(item.imageFor(
                        this@FishDetailActivity, FishItem.imageNameFormatSmall
                    ))
                    executePendingBindings()
                }
            }
        )

        // Any non-null settings trigger a refresh so ratings are recomputed with them.
        viewModel.settings().observe(
            this,
            Observer<ForecastSettings> {data ->
                data?.let {viewModel.refresh()} })

        viewModel.fishingData().observe(this,
            Observer<Pair<*, LineDataSet>> { pair ->
                Timber.i("update fishing dataset")

                mBinding.setChartData(LineData(pair.second!!))
                // Thresholds in descending order; each day falls into the first bucket whose
                // threshold its rating meets.
                val seasons = listOf(0.75, 0.5, 0.25)
                val levels = SparseArray<ArrayList<CalendarDay>>()

                for (index in 0 until pair.second!!.entryCount) {
                    // Entry x holds seconds, converted to millis for the Date.
                    val calDay = CalendarDay.from(Date((pair.second!!.getEntryForIndex(index).x * 1000f).toLong()))
                    for (i in seasons.indices) {
                        // Buckets are created in key order 0, 1, 2 while walking down, so
                        // valueAt(i) below is the bucket for threshold i.
                        if (levels[i] == null ) {levels.append(i, ArrayList())}
                        // E.g. y = 0.6 fails 0.75, meets 0.5 and lands in bucket 1; a y under 0.25
                        // reaches no bucket and the day stays undecorated.
                        if (pair.second!!.getEntryForIndex(index).y >= seasons[i]) {
                            levels[i].add(calDay)
                            break } } }

                mBinding.calendarView.removeDecorators()

                val calDecorators = mutableListOf<DayViewDecorator>()
                // With no entries the array is empty and only EmptyDecorator is added.
                for (i in 0 until levels.size()) {
                    // The level is reversed: bucket 0 (rating at least 0.75) gets level 2 and
                    // bucket 2 gets level 0.
                    calDecorators.add(
                        FishDayDecorator(
                        this@FishDetailActivity,
                        levels.valueAt(i), seasons.size - i - 1
                    ))
                }

                calDecorators.add(EmptyDecorator())

                mBinding.calendarView.addDecorators(calDecorators)

                // Hides the loading state set in setContentView once the first data arrives.
                mBinding.setLoading(false)
                mBinding.executePendingBindings()
            }
        )

        // Needs the view model to hold a request already. Starts at day one of the shown month,
        // one day earlier when weeks begin on Sunday, e.g. the last day of the previous month.
        viewModel.request().setValue(  viewModel.request().value!!.withStartDate(
            localDate(mBinding.calendarView.currentDate.calendar)
                .with(TemporalAdjusters.firstDayOfMonth())
                .minusDays((when (Calendar.getInstance().firstDayOfWeek) { Calendar.SUNDAY -> 1; else -> 0 }).toLong()))
        )

        // Without any base id extra, id 0 is loaded.
        viewModel.loadFish(intent.getLongExtra(EXTRA_BASE_ID, 0))

        // One shared LocationLiveData is created lazily and reused across activities.
        if (LocationLiveData.instance == null) {
            LocationLiveData.instance = LocationLiveData(applicationContext) }
        // The emitted value is ignored; the manager's last location is forwarded instead, and
        // nothing happens while it is null.
        LocationLiveData.instance!!.observe(this, Observer<Location> { LocationManager.getInstance(this).lastLocation?.let { this.onLocationChanged(it) } }) }

    override fun setContentView(layoutResID: Int) {
        when (layoutResID) {
            -1 -> {
                // inflate the layout and bind the views below the content frame
                setContentView(R.layout.activity_fish_detail)
                val contentView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
                val childCount = contentView.childCount
                // Binds to the single inflated child when content has exactly one, otherwise to
                // the content frame itself.
                val binding = if (childCount == 1) {
                    ActivityFishDetailBinding.bind(contentView.getChildAt(childCount - 1))
                } else {
                    ActivityFishDetailBinding.bind(contentView)
                }
                binding.let { mBinding = it
                    it.setLoading(true)
                    it.calendarView.setTitleFormatter(TitleFormatter) } }
            else -> {
                super.setContentView(layoutResID) } } }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Hides the packages entry; returning true keeps the menu shown.
        menu.removeItem(R.id.app_menu_packages)

        return true }

    override fun onResume() {
        super.onResume()

        // Checked on every resume so installing or removing the app that handles this action flips
        // the links without restarting.
        when (Intent()
            .setAction("com.MpFish.FishPlanet.Fish.Details")
            .resolveActivity(packageManager)) {
            null -> {
                mBinding.linkToFishPlanet.visibility = View.GONE
                mBinding.linkToFishPlanetNames.visibility = View.GONE
                mBinding.linkToFishPlanetInstall.visibility = View.VISIBLE}
            else -> {
                mBinding.linkToFishPlanet.visibility = View.VISIBLE
                mBinding.linkToFishPlanetNames.visibility = View.VISIBLE
                mBinding.linkToFishPlanetInstall.visibility = View.GONE } }

        mBinding.executePendingBindings() }

    override fun onLocationChanged(location: Location) {
        Timber.i("update location for ${location}")

        viewModel.request().value?.let {
            // postValue lets updates arrive from any thread; the request is only updated if one
            // exists.
            viewModel.request().postValue(it.withLocation(location, applicationContext)) } } }
