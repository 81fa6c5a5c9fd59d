package com.vellevo.fishplanet.calendar

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.provider.CalendarContract
import android.util.SparseArray
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import c.f.a.a.d.i_2
import c.f.a.a.d.j_2
import c.g.b.b.b0.f_2
import com.MpFish.FishPlanet.Calendar.R
import com.solvivex.toolkitx.location.LocationManager2
import com.solvivex.toolkitx.location.LocationTracker
import com.solvivex.toolkitx.maps.activity.StandardActivityWithLocation
import com.solvivex.toolkitx.ui.navigation.Navigator
import com.vellevo.common.core.fish.FishItem
import com.vellevo.common.core.forecast.ForecastSettings
import com.vellevo.common.core.forecast.SolarCalculator
import com.vellevo.fishplanet.calendar.model.FishDetailsStateViewModel
import com.vellevo.fishplanet.calendar.view.decorator.EmptyDecorator
import com.vellevo.fishplanet.calendar.view.decorator.FishDayDecorator
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import f.b.k.u
import f.o.s
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class FishDetailActivity : StandardActivityWithLocation() {
    private object TitleFormatter : c.l.a.a0.g_2 {
        private val formatter : m.b.a.v.b = m.b.a.v.b.a("")

        override fun a(day: c.l.a.b)
            : CharSequence {
            return m.b.a.e_2.d(day.d().timeInMillis)
                .a(m.b.a.q.j())
                .j().a(formatter)
        }
    }

    private class ClickListener(private val index : Int, private val activity: FishDetailActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            when (index) {
                0  -> {
                    val model = activity.viewModel.fish().a()
                    model?.let {
                        Navigator.navigate(activity, R.id.actions_fish_photos, "", Intent()
                            .putExtra("name", it.name)
                        )
                    }
                }
                1  -> {
                    val model = activity.viewModel.fish().a()
                    model?.let {
                        Navigator.navigate(view.context, R.id.actions_fish_details, "", Intent()
                            .putExtra(EXTRA_BASE_ID, it.baseId)
                        )
                    }
                }
                2  -> {
                    val model = activity.viewModel.fish().a()
                    model?.let {
                        Navigator.navigate(view.context, R.id.actions_fish_details, "", Intent()
                            .putExtra(EXTRA_BASE_ID, it.baseId)
                        )
                    }
                }
                3  -> {
                    val model = activity.viewModel.fish().a()
                    model?.let {
                        Navigator.navigate(view.context, R.id.actions_fish_names, "", Intent()
                            .putExtra(EXTRA_BASE_ID, it.baseId)
                        )
                    }
                }
            }
        }
    }

    companion object {
        val EXTRA_BASE_ID         = "baseId"
    }

    override val activityName: String = "FishDetailActivity"

    override val layoutId: Int = -1

    override val coordinatorLayoutId: Int = R.id.coordinator_layout

    private val viewModelLazy = lazy {
        u.a(this@FishDetailActivity)
            .a(FishDetailsStateViewModel::class.java)
    }

    private val viewModel
        get() = viewModelLazy.value

    lateinit var mBinding : ActivityFishDetailBinding

    @SuppressLint("CheckResult")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // a deep link carries the base id as the last path segment
        if (Intent.ACTION_VIEW == intent.action && intent.dataString != null)
        {
            val baseIdAsString = intent.dataString!!.substring(intent.dataString!!.lastIndexOf("/") + 1)
            intent.putExtra(EXTRA_BASE_ID, baseIdAsString.toLong())}

        mBinding.linkToFishPhotos.setOnClickListener(ClickListener(0, this))
        mBinding.linkToFishPlanet.setOnClickListener(ClickListener(2, this))
        mBinding.linkToFishPlanetInstall.setOnClickListener(ClickListener(1, this))
        mBinding.linkToFishPlanetNames.setOnClickListener(ClickListener(3, this))

        mBinding.calendarView.setOnMonthChangedListener(object : c.l.a.p {
            override fun a(widget: MaterialCalendarView, date: c.l.a.b) {
                viewModel.request().a()?.let {
                    viewModel.request().b(it.withStartDate(f_2.b(date.d())))
                }
            }

        })

        mBinding.calendarView.setOnDateChangedListener(object : c.l.a.o_2 {
            override fun a(
                widget: MaterialCalendarView,
                date: c.l.a.b,
                selected: Boolean
            ) {
                viewModel.fish().a()?.let {fishItem ->
                    viewModel.request().a()?.let {request ->
                        viewModel.settings().a()?.let {settings ->
                            val actDate = f_2.b(date.d())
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
                            val actIntValue = f_2.a(actFishing * 100f)

                            Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.Events.TITLE, "${getString(R.string.fishing_forecast)} $actIntValue")
                                .putExtra(CalendarContract.Events.DESCRIPTION, fishItem.name)
                                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                .putExtra(CalendarContract.Events.ALL_DAY, true)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.d().timeInMillis)
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.d().timeInMillis)
                                .let {intent ->  when(intent.resolveActivity(packageManager)) {
                                    null -> {
                                        // log the missing handler locally and to the crash reporter
                                        val message = "cannot find activity for calendar event handler"
                                        o.a.a.d.b(message)
                                        c.d.a.a.o()
                                        c.d.a.a.p().k.a(3, "CrashlyticsCore", String.format(message))
                                    }
                                    else -> this@FishDetailActivity.startActivity(intent)
                                }
                            }
                        }
                    }
                }
                if (selected) { widget.setSelectedDate(null as Date?) }
            }
        })

        viewModel.fish().a(this,
            s<FishItem> { item ->
                title = "${item.name}${when (item.name) { item.scientificName -> "" else -> ", ${item.scientificName}" }}"

                with(mBinding) {
                    setName(item.name)
                    setScientificName(item.scientificName)
                    setImage(item.imageFor(
                        this@FishDetailActivity, FishItem.imageNameFormatSmall
                    ))
                    b()
                }
            }
        )

        viewModel.settings().a(
            this,
            s<ForecastSettings> {data ->
                data?.let {viewModel.refresh()} })

        viewModel.fishingData().a(this,
            s<f.h.k.b<*, j_2>> { pair ->
                o.a.a.d.a("update fishing dataset")

                mBinding.setChartData(i_2(pair.b!!))
                var seasons = listOf<Double>()
                var levels = SparseArray<ArrayList<c.l.a.b>>()

                for (index in 0 until pair.b!!.l()) {
                    val calDay = c.l.a.b.a(Date((pair.b!!.c(index).e() * 1000f).toLong()))
                    for (i in seasons.indices) {
                        if (levels[i] == null ) {levels.append(i, ArrayList())}
                        if (pair.b!!.c(index).d() >= seasons[i]) {
                            levels[i].add(calDay)
                            break } } }

                mBinding.calendarView.j()

                val calDecorators = mutableListOf<DayViewDecorator>()
                for (i in 0 until levels.size()) {
                    calDecorators.add(
                        FishDayDecorator(
                        this@FishDetailActivity,
                        levels.valueAt(i), seasons.size - i - 1
                    ))
                }

                calDecorators.add(EmptyDecorator())

                mBinding.calendarView.a(calDecorators)

                mBinding.setLoading(false)
                mBinding.b()
            }
        )

        viewModel.request().b(  viewModel.request().a()!!.withStartDate(
            f_2.b(mBinding.calendarView.currentDate.d())
                .a(m.b.a.x.h_2.f)
                .a((when (Calendar.getInstance().firstDayOfWeek) { Calendar.SUNDAY -> 1; else -> 0 }).toLong()))
        )

        viewModel.loadFish(intent.getLongExtra(EXTRA_BASE_ID, 0))

        if (LocationTracker.instance == null) {
            LocationTracker.instance = LocationTracker(applicationContext) }
        LocationTracker.instance!!.a(this, s<Location> { this.onLocationChanged(LocationManager2.from(this).lastLocation) }) }

    override fun setContentView(layoutResID: Int) {
        when (layoutResID) {
            -1 -> {
                // inflate the layout and bind the views below the content frame
                val component = f.k.e_2.b
                setContentView(R.layout.activity_fish_detail)
                val contentView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
                val childCount = contentView.childCount
                val binding: ViewDataBinding = if (childCount == 1) {
                    f.k.e_2.a(component, contentView.getChildAt(childCount - 1), R.layout.activity_fish_detail)
                } else {
                    f.k.e_2.a(component, Array<View>(childCount) { contentView.getChildAt(it) }, R.layout.activity_fish_detail)
                }
                (binding as ActivityFishDetailBinding).let { mBinding = it
                    it.setLoading(true)
                    it.calendarView.setTitleFormatter(TitleFormatter) } }
            else -> {
                super.setContentView(layoutResID) } } }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.removeItem(R.id.app_menu_packages)

        return true }

    override fun onResume() {
        super.onResume()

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

        mBinding.b() }

    override fun onLocationChanged(location: Location) {
        o.a.a.d.a("update location for ${location}")

        viewModel.request().a()?.let {
            viewModel.request().a(it.withLocation(location, applicationContext)) } } }
