/*
 * Shows fishing forecasts in a recycler list below one header row. createFastAdapter builds a
 * FastAdapter over a header adapter and an item adapter; onViewCreated adds the header and refresh
 * fills the items. refresh runs on each resume and on each emission of the shared
 * LocationLiveData. It derives parameters from the stored date and last known location, loads
 * forecasts on the IO dispatcher and diffs the new items into the adapter on the main thread. The
 * lateinit adapters must be created by createFastAdapter before onViewCreated or refresh touch
 * them.
 */
package com.vellevo.fishplanet.calendar.fragments

import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.MpFish.FishPlanet.Calendar.R
import com.appkit.android.location.LocationLiveData
import com.solvivex.toolkitx.maps.LocationManager
import com.appkit.android.ui.list.RecyclerFragment
import com.forecast.core.base.data.ForecastParameters
import com.forecast.core.base.data.ForecastRepository
import com.forecast.ui.list.diff.ForecastDiffCallback
import com.forecast.ui.list.items.ForecastHeaderItem
import com.forecast.ui.list.items.ForecastItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.ZonedDateTime
import timber.log.Timber
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FishingForecastCollectionFragment : RecyclerFragment() {

    private lateinit var mHeaderAdapter: ItemAdapter<ForecastHeaderItem>

    /**
     * Starts at the current time; onCreate replaces it with the datetime argument when one is
     * given.
     */
    private var mCalendar: Calendar? = Calendar.getInstance()

    /**
     * Each refresh replaces this with copies from withDateTime and withLocation, so later
     * refreshes build on the last values.
     */
    private var forecastParams: ForecastParameters = ForecastParameters(ForecastParameters.Type.CALENDAR)

    private lateinit var mItemAdapter: ItemAdapter<ForecastItem>

    private lateinit var mFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>

    override fun createFastAdapter(): RecyclerView.Adapter<*> {

        itemAdapterInit()

        return mFastAdapter
    }

    private fun itemAdapterInit() {
        mItemAdapter = ItemAdapter.items()
        // The header adapter is listed first, so its row always precedes the forecast rows.
        mHeaderAdapter = ItemAdapter.items()

        //we give the adapters to the FastAdapter as we want to use both of them inside the FastAdapter
        mFastAdapter = FastAdapter.with(listOf(mHeaderAdapter, mItemAdapter))

        // event hooks of the forecast items
        mFastAdapter.addEventHook(SwipeCloseClickListener())
        mFastAdapter.addEventHook(ForecastItem.OpenClickHook())
        mFastAdapter.addEventHook(ForecastItem.ChartClickHook())
        mFastAdapter.addEventHook(ForecastItem.InfoClickHook())
        mFastAdapter.addEventHook(ForecastItem.PackageClickHook())
    }

    override fun getColumnCount(): Int {
        // Read from an integer resource so the column count can vary with configuration.
        return resources.getInteger(R.integer.collection_columns)
    }

    fun refresh() {
        // A location update arriving while paused or detached is dropped here; onResume calls
        // refresh again, so nothing is lost.
        if (context != null && isResumed && !isRemoving) {

            mCalendar?.let {
                forecastParams = forecastParams.withDateTime(DateTimeUtils.toZonedDateTime(it))
            }

            val locationProvider = LocationManager.getInstance(context)
            val location = locationProvider.lastLocation

            // The location is applied only when both a date and a last fix exist; with no fix the
            // parameters keep whatever location they already held.
            if (mCalendar != null && location != null) {
                forecastParams = forecastParams.withLocation(location, activity!!.applicationContext)
            }

            // the work holds the application context, parameters and adapter: the fragment may detach first
            val context = context!!.applicationContext
            val forecastParams = forecastParams
            val mItemAdapter = mItemAdapter
            // build the items in the background, hand them to the adapter on the main thread
            GlobalScope.launch(Dispatchers.IO) {
                val repository = ForecastRepository.getInstance(context)
                // The source is initialised and the forecast collection updated from its data
                // before the loop, so the items reflect the newest data.
                repository.source.initialize(context)
                repository.forecasts.update(repository.source.data)

                val items = ArrayList<ForecastItem>()
                for (fishingForecast in repository.forecasts) {
                    // One item per forecast, each sharing the same parameters and a 28-day span,
                    // plus that forecast's package-expired flag.
                    items.add(ForecastItem(fishingForecast, forecastParams, 28L, TimeUnit.DAYS, fishingForecast.packageExpired))
                }

                GlobalScope.launch(Dispatchers.Main) {
                    // The diff against the current items, driven by ForecastDiffCallback, rebinds
                    // only changed rows; adapter changes must happen on the main thread.
                    FastAdapterDiffUtil.set(mItemAdapter, items, ForecastDiffCallback())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("datetime")) {
                // The argument is read as epoch milliseconds; mCalendar starts non-null, so the
                // assertion holds here.
                mCalendar!!.timeInMillis = arguments!!.getLong("datetime")
            }
        }

        // shared location data, created on first use
        if (LocationLiveData.instance == null) {
            // Built once with the application context, so the instance outlives this fragment and
            // is shared by later ones.
            LocationLiveData.instance = LocationLiveData(context!!.applicationContext)
        }
        // With the fragment as lifecycle owner, updates arrive only while it is started and stop
        // when it is destroyed; the emitted location is ignored because refresh reads the last
        // location from LocationManager.
        LocationLiveData.instance!!.observe(
            this,
            Observer<Location> {
                refresh()
            }
        )
    }

    override fun onResume() {
        super.onResume()

        refresh()
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {

        super.onViewCreated(rootView, savedInstanceState)

        findRecyclerView()?.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        // Adding both vertical and horizontal dividers draws lines between rows and between
        // columns when several columns are used.
        findRecyclerView()?.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.HORIZONTAL))

        // add the header
        Timber.d("onViewCreated - add header")
        val header = ForecastHeaderItem()
        val now = ZonedDateTime.now()
        // The fixed identifier gives the single header a stable id; its date is the current time,
        // independent of mCalendar.
        header.identifier = 1L
        header.dateTime = now
        mHeaderAdapter.add(header)
    }

     override fun getLogTag(): String {
        return "FishingForecastChartsFragment"
    }
}
