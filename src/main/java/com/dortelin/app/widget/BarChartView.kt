/*
 * Draws a bar chart with one bar per point, scaled against the largest value. setData maps each
 * DayPoint to its label and minutes and requests a redraw. onDraw splits the width into equal
 * slots and draws two grid lines, then the bars, then labels on a chosen step. labelStep is read
 * only inside onDraw and does not invalidate the view itself, so a new value shows on the next
 * redraw.
 */
package com.dortelin.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dortelin.app.R
import com.dortelin.app.model.DayPoint
import com.dortelin.app.util.col
import com.dortelin.app.util.dpf
import com.dortelin.app.util.spf

/**
 * Custom bar-chart: one bar per day. The most recent bar (right) is filled in
 * the brand color; the rest use a soft tint.
 * X-axis labels along the bottom, optional value labels above bars.
 */
class BarChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private data class Bar(val label: String, val value: Int)

    private var bars: List<Bar> = emptyList()

    /** Show sparse X labels: every Nth bar. 0 = auto (every bar for ≤7, else every 5th). */
    var labelStep: Int = 0

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dpf(1f)
        color = context.col(R.color.divider)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.spf(10f)
        color = context.col(R.color.text_tertiary)
        textAlign = Paint.Align.CENTER
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.spf(10f)
        color = context.col(R.color.text_secondary)
        textAlign = Paint.Align.CENTER
    }

    fun setData(points: List<DayPoint>) {
        bars = points.map { Bar(it.label, it.minutes) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return

        val padTop = context.dpf(18f)
        val padBottom = context.dpf(20f)
        val chartH = (height - padTop - padBottom)
        val baseY = height - padBottom
        val brand = context.col(R.color.brand)
        val soft = context.col(R.color.brand_soft)

        // The floor of 30 keeps small values from filling the chart. If every value is 10, the
        // scale is 30 and each bar reaches a third of the chart height.
        val maxVal = bars.maxOf { it.value }.coerceAtLeast(30)

        // light axial grid lines (baseline and half height)
        gridPaint.color = context.col(R.color.divider)
        // g = 0 draws the baseline and g = 1 draws the line at half the chart height.
        for (g in 0..1) {
            val y = baseY - chartH * (g / 2f)
            canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
        }

        val n = bars.size
        val slot = width.toFloat() / n
        // Seven or fewer bars fill less of their slot. With a width of 700px and 7 bars, each slot
        // is 100px and each bar 42px. The 2dp floor keeps bars visible on very dense charts.
        val barW = (slot * (if (n <= 7) 0.42f else 0.62f)).coerceAtLeast(context.dpf(2f))
        val cornerR = minOf(barW / 2f, context.dpf(4f))
        val lastIdx = n - 1
        // In auto mode with 30 bars, indices 0, 5, 10, 15, 20 and 25 get labels, and so does the
        // last index, 29. Value labels appear only in auto mode with seven or fewer bars.
        val step = if (labelStep > 0) labelStep else if (n <= 7) 1 else 5
        val showValues = labelStep == 0 && n <= 7

        bars.forEachIndexed { i, b ->
            val cx = i * slot + slot / 2f
            val h = (b.value / maxVal.toFloat()) * chartH
            // A positive value too small to see is raised to 2dp. Zero or negative values draw no
            // bar, but they can still get an X label.
            val drawH = if (b.value > 0) h.coerceAtLeast(context.dpf(2f)) else 0f
            if (drawH > 0f) {
                barPaint.color = if (i == lastIdx) brand else soft
                val rect = RectF(cx - barW / 2f, baseY - drawH, cx + barW / 2f, baseY)
                canvas.drawRoundRect(rect, cornerR, cornerR, barPaint)
            }
            // X/value labels on the chosen step (always include the newest bar)
            if (i % step == 0 || i == lastIdx) {
                if (showValues && b.value > 0) {
                    valuePaint.color = context.col(R.color.text_secondary)
                    // The value is drawn 5dp above the top of the bar, so its height follows the
                    // bar's height.
                    canvas.drawText(b.value.toString(), cx, baseY - drawH - context.dpf(5f), valuePaint)
                }
                textPaint.color = context.col(R.color.text_tertiary)
                canvas.drawText(b.label, cx, height.toFloat() - context.dpf(5f), textPaint)
            }
        }
    }
}
