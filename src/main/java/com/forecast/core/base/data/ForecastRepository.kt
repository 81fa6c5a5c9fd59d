package com.forecast.core.base.data

import android.content.Context
import androidx.preference.PreferenceManager
import com.fishes.lib.app.data.Fish
import com.fishes.lib.app.data.FishSelection
import com.vellevo.android.core.MpFishApplication
import com.vellevo.android.core.forecast.ForecastRequest
import com.vellevo.common.core.forecast.ForecastSettings
import org.threeten.bp.LocalDate
import kotlin.math.roundToInt

/** A species' forecasts; moon follows the "moon" setting, packageExpired when its pack is not owned. */
class FishingForecast(val species: Fish, var moon: Boolean) {
    val packageExpired: Boolean
        get() = !species.available

    /** Percent for the date, SPAWNING or NO_FORECAST. */
    fun valueFor(request: ForecastParameters, date: LocalDate = request.dateTime.toLocalDate()): Int {
        val forecast = request.forecastFor(date, species)
        return when {
            packageExpired -> NO_FORECAST
            forecast.spawning -> SPAWNING
            else -> (ForecastSettings(moon).rate(forecast, false) * 100).roundToInt()
        }
    }

    companion object {
        const val SPAWNING = -1
        const val NO_FORECAST = -2
    }
}

/** The forecasts of the chosen species (all when none is chosen). */
class ForecastRepository private constructor(private val context: Context) {
    val source = Source()
    val forecasts = Forecasts()

    inner class Source {
        var data: List<Fish> = emptyList()
            private set

        fun initialize(context: Context?) {
            val chosen = FishSelection(context!!).checkedFishes
            data = MpFishApplication.database.fishes(context, 0, null).filter { chosen.isEmpty() || it.id in chosen }
        }

        /** Reads the chosen species again and rebuilds the forecasts from them. */
        fun reload() {
            initialize(context)
            forecasts.update(data)
        }

        /** A row per species, best first: "key" its name, "value" its percent (or SPAWNING, NO_FORECAST). */
        fun fetch(request: ForecastRequest): List<Map<String, Any>> {
            reload()
            return forecasts.map { mapOf("key" to it.species.name, "value" to it.valueFor(request.parameters)) }
                .sortedByDescending { it["value"] as Int }
        }
    }

    inner class Forecasts : Iterable<FishingForecast> {
        private var list = listOf<FishingForecast>()

        fun update(data: List<Fish>) {
            val moon = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("moon", true)
            list = data.map { FishingForecast(it, moon) }
        }

        override fun iterator() = list.iterator()
    }

    companion object {
        var instance: ForecastRepository? = null

        /** One repository per application. */
        fun getInstance(context: Context?): ForecastRepository {
            val application = context!!.applicationContext
            return instance?.takeIf { it.context === application }
                ?: ForecastRepository(application).also { instance = it }
        }
    }
}
