package com.vellevo.common.core.forecast

import android.content.Context
import androidx.preference.PreferenceManager
import com.fishes.lib.app.data.Fish
import org.threeten.bp.LocalDate
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

/**
 * A species' fishing day: season (1 in its best months, 0.2 less per month away, at least 0.2),
 * spawning, the moon (solunar: best at new and full moon, more so for night feeders) and the sun
 * (noon sun towards the north, the northern summer half, raises it).
 */
data class DayForecast(val species: Fish, val date: LocalDate, val sun: Double = 1.0) {
    val spawning: Boolean
        get() = Fish.inMonths(date.monthValue, species.spawningFrom, species.spawningTo)

    val season: Double
        get() {
            val month = date.monthValue
            val distance = (0..6).first { Fish.inMonths((month + it - 1) % 12 + 1, species.seasonFrom, species.seasonTo) ||
                    Fish.inMonths((month - it + 11) % 12 + 1, species.seasonFrom, species.seasonTo) }
            return max(0.2, 1.0 - 0.2 * distance)
        }

    /** 1 at new and full moon, lowest at the quarters. */
    val moon: Double
        get() {
            val weight = 0.2 + 0.1 * species.activity
            val phase = 2 * Math.PI * MoonPhase.of(date)
            return 1 - weight * (1 - abs(cos(phase)))
        }

    fun adjustedBy(sunAzimuth: Double) = copy(sun = 0.9 + 0.1 * cos(Math.toRadians(sunAzimuth)))
}

/** The moon's age as a share of the synodic month: 0 new moon, 0.5 full moon. */
object MoonPhase {
    private const val SYNODIC_MONTH = 29.530588853
    private val NEW_MOON = LocalDate.of(2000, 1, 6)

    fun of(date: LocalDate): Double {
        val days = date.toEpochDay() - NEW_MOON.toEpochDay() + 0.5 - 0.76
        return ((days % SYNODIC_MONTH) + SYNODIC_MONTH) % SYNODIC_MONTH / SYNODIC_MONTH
    }
}

/** How forecasts are rated: with or without the moon ("moon" setting). */
class ForecastSettings(val moon: Boolean) {
    /** The day's level from 0 to 1; 0 while the species spawns or when its pack is not owned. */
    fun rate(forecast: DayForecast, packageExpired: Boolean): Float {
        if (packageExpired || forecast.spawning) {
            return 0f
        }
        return (forecast.season * (if (moon) forecast.moon else 1.0) * forecast.sun).toFloat()
    }

    companion object {
        fun from(context: Context) = ForecastSettings(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("moon", true))
    }
}
