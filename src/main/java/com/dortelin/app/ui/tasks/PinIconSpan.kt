package com.dortelin.app.ui.tasks

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Inline "pin" icon drawn with canvas primitives (a ring plus short
 * strokes), so it can be tinted and sized like the other inline-icon
 * spans here.
 */
internal class PinIconSpan(private val iconColor: Int, private val size: Float) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val px = size.toInt()
        // Reserves size px above the baseline and none below, so the line grows to fit the icon;
        // px truncates, so 33.6 becomes 33.
        fm?.let { it.top = -px; it.ascent = it.top; it.bottom = 0; it.descent = it.bottom }
        return px
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, baseline: Int, bottom: Int, paint: Paint
    ) {
        val cx = x + size / 2f
        // 0.45 puts the ring's center just below the middle of the reserved box; a size of 40
        // gives baseline minus 18.
        val cy = baseline - size * 0.45f

        drawBadgeRing(canvas, cx, cy, size, iconColor)

        // Upward arrow inside the ring: a stem plus two arms meeting at the tip.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = iconColor
            style = Paint.Style.STROKE
            strokeWidth = size / 15f
            strokeCap = Paint.Cap.ROUND
        }
        // For size 40: diag 7.2, tip at cy minus 6.4, arms ending at cy plus 0.8, all inside the
        // ring's 18 px radius.
        val diag = size * 0.18f
        val tip = cy - size * 0.16f
        canvas.drawLine(cx, cy + diag, cx, tip, p)
        val armEnd = tip + diag
        canvas.drawLine(cx - diag, armEnd, cx, tip, p)
        canvas.drawLine(cx + diag, armEnd, cx, tip, p)
    }
}
