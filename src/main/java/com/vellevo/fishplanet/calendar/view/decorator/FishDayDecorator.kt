package com.vellevo.fishplanet.calendar.view.decorator

import android.content.Context
import android.graphics.drawable.ColorDrawable
import com.MpFish.FishPlanet.Calendar.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

/** Colours the days of one forecast level, the highest level the best (fish_day_levels lists the colours best first). */
class FishDayDecorator(context: Context, private val days: Collection<CalendarDay>, level: Int) : DayViewDecorator {
    private val color = context.resources.getIntArray(R.array.fish_day_levels).let { it[(it.size - 1 - level).coerceIn(0, it.size - 1)] }

    override fun shouldDecorate(day: CalendarDay) = day in days

    override fun decorate(view: DayViewFacade) {
        view.setBackgroundDrawable(ColorDrawable(color))
    }
}
