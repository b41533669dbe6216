package com.dortelin.app.ui.tasks

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Set over the single space put before each inline icon: it takes a small fixed gap (3dp)
 * between the title text and the icon and draws nothing.
 */
internal class IconGapSpan : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (3f * Resources.getSystem().displayMetrics.density).toInt()

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, baseline: Int, bottom: Int, paint: Paint
    ) = Unit
}
