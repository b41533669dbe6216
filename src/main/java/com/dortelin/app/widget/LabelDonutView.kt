/*
 * Draws a donut chart of time slices, with percentage text inside each arc and leader-line tags at
 * the left and right edges for the largest slices. setSlices stores the list, runs plan to split
 * it into labeled and unlabeled slices, sets the accessibility text and requests a redraw. onDraw
 * walks the slices in their given order, clockwise from the top, drawing arcs and in-arc
 * percentages and creating a Tag for each labeled slice it reaches. layoutTags then spreads each
 * side's tags vertically before drawTag renders them. The labeled set is recomputed only in
 * setSlices, so maxLabels must be set before it.
 */
package com.dortelin.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import com.dortelin.app.R
import com.dortelin.app.util.Dates
import com.dortelin.app.util.col
import com.dortelin.app.util.dpf
import com.dortelin.app.util.percentText
import com.dortelin.app.util.spf

import kotlin.math.cos
import kotlin.math.sin

class LabelDonutView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * seconds sets the slice's share of the ring, and color is used for its arc, leader line and
     * tag text.
     */
    data class Slice(val name: String, val seconds: Int, val color: Int)

    private var slices: List<Slice> = emptyList()
    /** 中心大字；为空白时显示 "0m"。 */
    var centerText: String = ""
        set(v) { field = v; invalidate() }
    var maxLabels = 6
    /**
     * The minimum sweep in degrees for a tag: with a 3600 s total, a 30 s slice sweeps exactly 3°
     * and still qualifies.
     */
    private val minLabelSweep = 3f

    /** 没拿到标签引线的扇区（超出 maxLabels / 角度过小），按秒数降序 */
    var unlabeled: List<Slice> = emptyList()
        private set
    private var labeled: List<Slice> = emptyList()

    private val strokeW = context.dpf(28f)
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokeW; strokeCap = Paint.Cap.BUTT }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokeW; color = context.col(R.color.ring_track) }
    private val pctPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = context.spf(11f); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    /** 中心时间大字 */
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = context.spf(19f); color = context.col(R.color.title); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = context.dpf(1.2f) }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val tagValuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = context.spf(15f); isFakeBoldText = true }
    private val tagNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = context.spf(11f) }

    /**
     * side is 1 for right and -1 for left; y starts at anchorY and layoutTags may move it to avoid
     * overlap.
     */
    private data class Tag(val slice: Slice, val midDeg: Float, val side: Int, val anchorY: Float, var y: Float = anchorY)

    fun setSlices(list: List<Slice>) {
        slices = list
        plan(list)
        contentDescription = a11yText(list)   // 屏幕阅读器朗读内容
        invalidate()
    }

    /** TalkBack 朗读：环形图作为整体描述，包含扇区数、最大扇区名称及其占比。 */
    private fun a11yText(list: List<Slice>): String {
        val total = list.sumOf { it.seconds }
        if (total <= 0) return context.getString(R.string.no_record)
        // The non-null assertion holds because a positive total means the list has at least one
        // slice.
        val top = list.maxByOrNull { it.seconds }!!
        return context.getString(
            R.string.donut_a11y, list.size, top.name, percentText(top.seconds, total)
        )
    }

    private fun plan(list: List<Slice>) {
        val total = list.sumOf { it.seconds }
        val sorted = list.sortedByDescending { it.seconds }
        // The top maxLabels slices by seconds are taken first and only then filtered by sweep, so
        // a too-small slice frees no slot for the next one.
        labeled = if (total <= 0) emptyList()
        else sorted.take(maxLabels).filter { it.seconds.toFloat() / total * 360f >= minLabelSweep }
        // 未标注 = 排序后除去已标注扇区的其余所有扇区
        val leftover = sorted.toMutableList()
        // remove uses data-class equality and drops one matching element per labeled slice, so a
        // duplicate beyond the labeled copies stays unlabeled.
        labeled.forEach { leftover.remove(it) }
        unlabeled = leftover
    }

    override fun onDraw(canvas: Canvas) {
        val total = slices.sumOf { it.seconds }
        val cx = width / 2f
        val cy = height / 2f
        // 环半径，至少 24dp
        val r = (Math.min(width * 0.48f, height * 0.66f) / 2f - strokeW / 2f).coerceAtLeast(context.dpf(24f))
        canvas.drawCircle(cx, cy, r, trackPaint)
        if (total <= 0) {
            drawCenter(canvas, cx, cy, context.getString(R.string.no_record)); return
        }

        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        // The gap between arcs is in degrees and is split half at each end: 2 slices give min(2.2,
        // 7) = 2.2°, and 10 slices give 1.4°.
        val gap = if (slices.size > 1) Math.min(2.2f, 14f / slices.size) else 0f
        var startA = -90f
        val tags = mutableListOf<Tag>()
        val pending = labeled.toMutableList()

        for (s in slices) {
            val sweep = s.seconds.toFloat() / total * 360f
            arcPaint.color = s.color
            // Clamping to 0.2° keeps a slice narrower than the gap visible as a sliver.
            canvas.drawArc(oval, startA + gap / 2f, (sweep - gap).coerceAtLeast(0.2f), false, arcPaint)
            val mid = startA + sweep / 2f

            // 弧长（周长×占比）；百分比字号最小缩到 8sp，仍放不下就不画
            val arcLen = sweep / 360f * (2f * Math.PI.toFloat() * r)
            val pct = percentText(s.seconds, total)
            var pctSize = 11f
            pctPaint.textSize = context.spf(pctSize)
            // The text shrinks in 0.5 sp steps until it fits with a 10 dp margin or reaches 8 sp.
            while (pctPaint.measureText(pct) > arcLen - context.dpf(10f) && pctSize > 8f) {
                pctSize -= 0.5f
                pctPaint.textSize = context.spf(pctSize)
            }
            // Text is drawn only if the arc is at least 8 dp longer than the final text width.
            if (arcLen >= pctPaint.measureText(pct) + context.dpf(8f)) {
                val rad = Math.toRadians(mid.toDouble())
                val tx = cx + cos(rad).toFloat() * r
                val ty = cy + sin(rad).toFloat() * r
                pctPaint.color = readableOn(s.color)
                val fm = pctPaint.fontMetrics
                // Shifting by half of ascent plus descent centres the glyphs vertically on the
                // ring.
                canvas.drawText(pct, tx, ty - (fm.ascent + fm.descent) / 2f, pctPaint)
            }

            // Removing from pending ensures each labeled slice gets exactly one tag, even when
            // equal slices repeat.
            if (sweep >= minLabelSweep && pending.remove(s)) {
                // A mid-angle whose cosine is zero or positive, including the exact top and
                // bottom, goes to the right.
                val side = if (Math.cos(Math.toRadians(mid.toDouble())) >= 0) 1 else -1
                // The anchor lies at radius r + strokeW, beyond the ring's outer edge, so sorting
                // by it follows the slice's angle.
                val anchorY = cy + ((strokeW + r) * sin(Math.toRadians(mid.toDouble()))).toFloat()
                tags += Tag(s, mid, side, anchorY)
            }
            startA += sweep
        }

        drawCenter(canvas, cx, cy, null)

        layoutTags(tags)
        tags.forEach { drawTag(canvas, it, cx, cy, r) }
    }

    private fun drawCenter(canvas: Canvas, cx: Float, cy: Float, emptyHint: String?) {
        val text = emptyHint ?: centerText.ifBlank { "0m" }
        val fm = centerPaint.fontMetrics
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, centerPaint)
    }

    private fun layoutTags(tags: List<Tag>) {
        val gapV = context.dpf(4f)
        val vh = tagValuePaint.fontMetrics
        val nh = tagNamePaint.fontMetrics
        val valueH = -vh.ascent
        val nameH = -nh.ascent + nh.descent
        val lineH = valueH + gapV + gapV + nameH + context.dpf(2f)
        // topMin leaves room for the value text above tag.y, and topBound leaves room for the name
        // text below it.
        val topMin = valueH + gapV + context.dpf(2f)
        val topBound = height - (gapV + nameH + context.dpf(2f))
        val avail = (topBound - topMin).coerceAtLeast(0f)
        for (side in intArrayOf(-1, 1)) {
            val col = tags.filter { it.side == side }.sortedBy { it.anchorY }
            if (col.isEmpty()) continue
            // Spacing shrinks so the whole column fits in avail: with avail 300 px and 5 tags it
            // is capped at 75 px.
            val spacing = if (col.size > 1) Math.min(lineH, avail / (col.size - 1)) else lineH
            for (i in col.indices) {
                // The forward pass keeps each tag at its anchor unless that would crowd the tag
                // above it.
                col[i].y = if (i == 0) Math.max(col[i].anchorY, topMin) else Math.max(col[i].anchorY, col[i - 1].y + spacing)
            }
            // The backward pass pulls tags up from the bottom but stops at topMin, so tags can
            // still overlap when space runs out.
            if (col.last().y > topBound) {
                col.last().y = topBound
                for (i in col.size - 2 downTo 0) col[i].y = Math.min(col[i].y, col[i + 1].y - spacing).coerceAtLeast(topMin)
            }
        }
    }

    private fun drawTag(canvas: Canvas, tag: Tag, cx: Float, cy: Float, r: Float) {
        val isRight = tag.side > 0
        val color = tag.slice.color
        val dotR = context.dpf(2.6f)
        // The dot sits 3 dp inside the view's left or right edge.
        val dotX = if (isRight) width - context.dpf(3f) - dotR else context.dpf(3f) + dotR
        // The leader bends 10 dp outside the ring's outer edge, then runs horizontally to the dot.
        val bendX = cx + tag.side * (r + strokeW / 2f + context.dpf(10f))

        val ax = cx + cos(Math.toRadians(tag.midDeg.toDouble())).toFloat() * (r + strokeW / 2f)
        val ay = cy + sin(Math.toRadians(tag.midDeg.toDouble())).toFloat() * (r + strokeW / 2f)
        linePaint.color = color; linePaint.alpha = 200
        canvas.drawLine(ax, ay, bendX, tag.y, linePaint)
        canvas.drawLine(bendX, tag.y, dotX, tag.y, linePaint)
        dotPaint.color = color
        canvas.drawCircle(dotX, tag.y, dotR, dotPaint)

        val textX = dotX - tag.side * context.dpf(9f)
        // The name may use the space between the text start and the ring's outer edge, minus 8 dp,
        // with a 20 dp minimum.
        val maxW = (Math.abs(textX - (cx + tag.side * (r + strokeW / 2f))) - context.dpf(8f)).coerceAtLeast(context.dpf(20f))
        tagValuePaint.color = color
        tagValuePaint.textAlign = if (isRight) Paint.Align.RIGHT else Paint.Align.LEFT
        tagNamePaint.color = color
        tagNamePaint.textAlign = tagValuePaint.textAlign

        val valueStr = Dates.durationBrief(tag.slice.seconds)
        val nameStr = TextUtils.ellipsize(tag.slice.name, tagNamePaint, maxW, TextUtils.TruncateAt.END).toString()
        val gapV = context.dpf(4f)
        val vb = Rect(); val nb = Rect()
        tagValuePaint.getTextBounds(valueStr, 0, valueStr.length, vb)
        tagNamePaint.getTextBounds(nameStr, 0, nameStr.length, nb)
        // Offsetting by the measured bounds places the value's bottom gapV above the line and the
        // name's top gapV below it.
        canvas.drawText(valueStr, textX, tag.y - gapV - vb.bottom, tagValuePaint)
        canvas.drawText(nameStr, textX, tag.y + gapV - nb.top, tagNamePaint)
    }

    private fun readableOn(color: Int): Int {
        // Luma uses 0.299/0.587/0.114 weights: yellow (255, 255, 0) gives about 226, so it gets
        // dark text; blue (0, 0, 255) gives about 29, so it gets white text.
        val luma = 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)
        return if (luma > 170f) Color.argb(210, 0, 0, 0) else Color.argb(235, 255, 255, 255)
    }
}
