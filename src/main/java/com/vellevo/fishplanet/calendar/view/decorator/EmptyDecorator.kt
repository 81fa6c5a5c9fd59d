package com.vellevo.fishplanet.calendar.view.decorator

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

/** Decorates no day; it keeps the decorator list from being empty. */
class EmptyDecorator : DayViewDecorator {
    override fun shouldDecorate(day: CalendarDay) = false

    override fun decorate(view: DayViewFacade) {}
}
