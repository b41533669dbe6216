/*
 * Draws one rounded square per day in a grid of week columns, colored by five levels of minutes.
 * The first day's weekday offsets the start, so day i goes in cell i plus that offset, filled
 * column by column from Monday down to Sunday. The cell size is recomputed from the view's width
 * and height on each draw. Labels for four weekdays are drawn to the left of their rows.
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
import com.dortelin.app.util.Dates
import com.dortelin.app.util.col
import com.dortelin.app.util.dpf
import com.dortelin.app.util.spf
import java.util.Calendar

/**
 * Calendar-style heatmap. Columns are weeks (Mon→Sun top-to-bottom).
 * Cells are square, sized to fit the assigned width and capped by the
 * available height, with a minimum size of 6dp.
 */
class HeatmapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var days: List<DayPoint> = emptyList()
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.spf(10f)
        color = context.col(R.color.text_tertiary)
        textAlign = Paint.Align.RIGHT
    }
    private var levels: IntArray = intArrayOf()

    init {
        levels = intArrayOf(
            context.col(R.color.heat0), context.col(R.color.heat1), context.col(R.color.heat2),
            context.col(R.color.heat3), context.col(R.color.heat4)
        )
    }

    fun setData(points: List<DayPoint>) {
        days = points
        invalidate()
    }

    /** 0=Mon … 6=Sun for a day-start timestamp. */
    private fun weekdayIndex(ms: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        val dow = c.get(Calendar.DAY_OF_WEEK) // Sun=1..Sat=7
        // Converts Calendar's Sunday-first numbering to a Monday-first index: Monday (2) gives 0,
        // Saturday (7) gives 5 and Sunday gives 6. Calendar.getInstance uses the default time
        // zone.
        return if (dow == Calendar.SUNDAY) 6 else dow - 2
    }

    override fun onDraw(canvas: Canvas) {
        if (days.isEmpty()) return

        val leftLabelPad = context.dpf(24f)
        val gap = context.dpf(3f)
        val startDow = weekdayIndex(Dates.dayStartOfKey(days.first().key))
        val totalCells = startDow + days.size
        // Rounds up to whole weeks. A Wednesday start (offset 2) with 30 days fills 32 cells,
        // which needs 5 columns.
        val weeks = (totalCells + 6) / 7

        // Square cells: fit both the available width and the 7-row height.
        val availW = width - leftLabelPad - gap * (weeks - 1)
        val cellW = availW / weeks
        val cellH = (height - gap * 6 - context.dpf(8f)) / 7f
        // Taking the smaller of the width fit and the height fit keeps cells square. When space is
        // tight, the 6dp floor can push the grid past the edge of the view.
        val cell = minOf(cellW, cellH).coerceAtLeast(context.dpf(6f))
        val gridH = cell * 7 + gap * 6
        // Centers the grid vertically while keeping at least 2dp of space at the top.
        val topPad = ((height - gridH) / 2f).coerceAtLeast(context.dpf(2f))
        val radius = cell * 0.24f

        val rect = RectF()
        days.forEachIndexed { i, d ->
            val idx = i + startDow
            val col = idx / 7
            // With an offset of 2, day 0 sits in column 0, row 2, and day 5 moves to column 1, row
            // 0.
            val row = idx % 7
            val left = leftLabelPad + col * (cell + gap)
            val top = topPad + row * (cell + gap)
            cellPaint.color = levels[levelOf(d.minutes)]
            rect.set(left, top, left + cell, top + cell)
            canvas.drawRoundRect(rect, radius, radius, cellPaint)
        }

        // Mon / Wed / Fri / Sun labels on the left aligned to their rows.
        val baselineOffset = cell / 2f + context.spf(10f) * 0.35f
        listOf(0, 2, 4, 6).forEach { dow ->
            val label = Dates.weekdayShort(dow)
            val ly = topPad + dow * (cell + gap) + baselineOffset
            // Right-aligned text ends 8dp left of the grid, inside the 24dp label margin.
            canvas.drawText(label, leftLabelPad - context.dpf(8f), ly, textPaint)
        }
    }

    /**
     * The thresholds are: 1 to 24 minutes is level 1, 25 to 49 is level 2, 50 to 89 is level 3,
     * and 90 or more is level 4. Every result indexes one of the five colors in levels.
     */
    private fun levelOf(minutes: Int): Int = when {
        minutes <= 0 -> 0
        minutes < 25 -> 1
        minutes < 50 -> 2
        minutes < 90 -> 3
        else -> 4
    }
}
