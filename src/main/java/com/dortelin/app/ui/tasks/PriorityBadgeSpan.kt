/*
 * Draws a priority digit centered in a ring inside a square of size pixels that sits on the text
 * baseline. getSize reserves the square's width and raises the line metrics, and draw paints the
 * ring with drawBadgeRing and then the digit at the ring's center.
 */
package com.dortelin.app.ui.tasks

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ReplacementSpan

/**
 * A priority digit drawn inside the same circular ring used for
 * [PinIconSpan].
 */
internal class PriorityBadgeSpan(
    private val badgeColor: Int,
    private val size: Float,
    private val digit: String
) : ReplacementSpan() {

    /**
     * Sets top and ascent to -px and bottom and descent to 0, so the reserved line height covers
     * the whole square above the baseline.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val px = size.toInt()
        fm?.let { it.top = -px; it.ascent = it.top; it.bottom = 0; it.descent = it.bottom }
        return px
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, baseline: Int, bottom: Int, paint: Paint
    ) {
        val cy = baseline - size * 0.45f
        val cx = x + size / 2f

        drawBadgeRing(canvas, cx, cy, size, badgeColor)

        val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = badgeColor
            textSize = size * 0.6f
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
        val fm = numPaint.fontMetrics
        // Subtracting half of (ascent + descent) centers the glyphs on cy: ascent -10 and descent
        // 3 put the baseline at cy + 3.5.
        canvas.drawText(digit, cx, cy - (fm.ascent + fm.descent) / 2f, numPaint)
    }
}
