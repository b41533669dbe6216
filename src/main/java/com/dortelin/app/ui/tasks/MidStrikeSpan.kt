package com.dortelin.app.ui.tasks

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Strike-through for a done task's title: draws the covered text unchanged and a line through the
 * middle of its glyphs, in place of the paint's strike-through flag, which sits too low on CJK text.
 */
internal class MidStrikeSpan : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Same line metrics as plain text, so struck titles keep their height.
        if (fm != null) paint.getFontMetricsInt(fm)
        return Math.round(paint.measureText(text, start, end))
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, baseline: Int, bottom: Int, paint: Paint
    ) {
        canvas.drawText(text, start, end, x, baseline.toFloat(), paint)
        // Halfway between ascent and descent is the middle of the glyph box: with ascent -30 and
        // descent 8 the line runs 11 px above the baseline.
        val y = baseline + (paint.ascent() + paint.descent()) / 2f
        val line = Paint(paint).apply { style = Paint.Style.STROKE; strokeWidth = paint.textSize / 14f }
        canvas.drawLine(x, y, x + paint.measureText(text, start, end), y, line)
    }
}
