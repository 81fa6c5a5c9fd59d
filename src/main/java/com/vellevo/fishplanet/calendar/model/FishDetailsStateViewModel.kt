/*
 * Holds the detail screen's state. loadFish reads the species from the database, publishes it as a
 * FishItem and puts it into the request. Each new request value triggers refresh through the
 * mediator, which rates DAYS days from the request's date and publishes the request together with
 * the chart data. The mediator listens to request only while fishingData has an active observer.
 */
package com.vellevo.fishplanet.calendar.model

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.vellevo.android.core.MpFishApplication
import com.forecast.core.base.data.ForecastParameters
import com.vellevo.common.core.fish.FishItem
import com.vellevo.common.core.forecast.ForecastSettings

/** The detail screen's fish, its forecast request and the forecast of the days shown. */
class FishDetailsStateViewModel(application: Application) : AndroidViewModel(application) {
    private val fish = MutableLiveData<FishItem>()
    /**
     * Starts with default parameters, so loadFish's !! holds unless a caller sets null through
     * request().
     */
    private val request = MutableLiveData(ForecastParameters())
    private val settings = MutableLiveData(ForecastSettings.from(application))
    private val fishingData = MediatorLiveData<Pair<ForecastParameters, LineDataSet>>()

    init {
        fishingData.addSource(request) { refresh() }
    }

    fun fish(): LiveData<FishItem> = fish

    fun request(): MutableLiveData<ForecastParameters> = request

    fun settings(): LiveData<ForecastSettings> = settings

    /** The request, and a chart entry per day from its start: x epoch seconds (noon), y the level. */
    fun fishingData(): LiveData<Pair<ForecastParameters, LineDataSet>> = fishingData

    fun loadFish(baseId: Long) {
        // An unknown id leaves every value unchanged.
        val species = MpFishApplication.database.fish(getApplication(), baseId) ?: return
        fish.value = FishItem(species)
        // Setting the request triggers refresh through the mediator source.
        request.value = request.value!!.withSpecies(species)
    }

    fun refresh() {
        val request = request.value ?: return
        // Without a species nothing is computed, so the default request publishes nothing.
        val species = request.species ?: return
        val start = request.dateTime.toLocalDate()
        // Builds 42 days, from the start date plus 0 through plus 41. Each x is that day's noon in
        // the request's zone as epoch seconds, and each y is the settings' rating. A species that
        // is not available rates 0 every day.
        val entries = (0 until DAYS).map { start.plusDays(it) }.map { day ->
            Entry(day.atTime(12, 0).atZone(request.dateTime.zone).toEpochSecond().toFloat(),
                settings.value!!.rate(request.forecastFor(day), !species.available))
        }
        // Pairing the request with the data set tells observers which request the points belong
        // to.
        fishingData.value = Pair(request, LineDataSet(entries, species.name))
    }

    companion object {
        const val DAYS = 42L
    }
}
