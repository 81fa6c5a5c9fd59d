// Stand-in for MPAndroidChart's Entry (the chart library is not served here).
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float)
