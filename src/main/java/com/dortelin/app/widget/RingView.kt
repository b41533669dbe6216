/*
 * Draws a ring with a circular track and a clockwise progress arc with round caps, starting at the
 * top. Each property setter stores its value and calls invalidate, so onDraw rebuilds the geometry
 * from the current size, stroke and colours on every draw.
 */
package com.dortelin.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dortelin.app.R
import com.dortelin.app.util.col
import com.dortelin.app.util.dpf
import kotlin.math.min

/**
 * Ring with a progress arc and round line caps.
 * progress   = 0.0 .. 1.0, drawn clockwise from the top
 */
class RingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var progress: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    var ringColor: Int = col(context, R.color.brand)
        set(v) { field = v; invalidate() }

    var trackColor: Int = col(context, R.color.ring_track)
        set(v) { field = v; invalidate() }

    var strokeDp: Float = 12f
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val stroke = dpf(context, strokeDp)
        paint.strokeWidth = stroke
        // A stroke is centred on its path, so half its width plus a small margin keeps the ring
        // inside the view.
        val pad = stroke / 2f + dpf(context, 2f)
        rect.set(pad, pad, width - pad, height - pad)
        // Taken from the shorter side so the ring stays circular. For example, a 200×100 rect
        // gives r = 50.
        val r = min(rect.width(), rect.height()) / 2f

        // track
        paint.color = trackColor
        canvas.drawCircle(rect.centerX(), rect.centerY(), r, paint)

        // progress arc
        if (progress > 0.002f) {
            paint.color = ringColor
            // This square around the centre makes the arc follow the track circle even when rect
            // is not square.
            val oval = RectF(rect.centerX() - r, rect.centerY() - r, rect.centerX() + r, rect.centerY() + r)
            // -90° is the top. For example, progress 0.25 sweeps 90° and ends at the right side.
            canvas.drawArc(oval, -90f, 360f * progress, false, paint)
        }
    }
}
