// Stand-in for MPAndroidChart's LineChart: draws each data set as a plain polyline.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; color = 0xFF1565C0.toInt() }

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Places points by entry index, not x, and clamps y to a fixed 0–1 range, unlike
     * MPAndroidChart, which scales both axes to the data.
     */
    override fun onDraw(canvas: Canvas) {
        for (set in data?.dataSets.orEmpty()) {
            val count = set.entryCount
            for (i in 1 until count) {
                val a = set.getEntryForIndex(i - 1)
                val b = set.getEntryForIndex(i)
                canvas.drawLine(x(i - 1, count), y(a.y), x(i, count), y(b.y), paint)
            }
        }
    }

    private fun x(index: Int, count: Int) = width * index / (count - 1f)

    private fun y(value: Float) = height * (1 - value.coerceIn(0f, 1f))
}
