/*
 * A ViewGroup that places children left to right and starts a new row when the next child would
 * overflow the width inside the horizontal padding, with fixed horizontal and vertical gaps.
 * onMeasure and onLayout walk the children in the same order with the same wrap rule, so the
 * measured height matches the rows actually laid out. The layout-params overrides force every
 * child to carry MarginLayoutParams, and the measured width always takes the spec size.
 */
package com.dortelin.app.util

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * 自动换行的流式布局：
 * 子视图按文本/内容宽度横向排布，放不下时自动折行，
 * 高度按行叠加自动适应。
 * 可设置 4 个内边距。
 */
class FlowLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    private val hGap = dpi(8f)
    private val vGap = dpi(6f)

    /**
     * Together with the three overrides below, this guarantees the MarginLayoutParams cast in
     * onMeasure and onLayout succeeds for every child.
     */
    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With an UNSPECIFIED spec the size may be 0, so every child after the first wraps onto
        // its own row.
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var totalHeight = paddingTop + paddingBottom
        var rowW = 0
        var rowH = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val cw = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The rowW > 0 test puts the first child of a row on that row even if it is wider than
            // available, so no empty row is created. For example, with available = 300, rowW =
            // 250, gap 8 and cw = 60, 318 > 300 starts a new row.
            if (rowW > 0 && rowW + hGap + cw > available) {
                totalHeight += rowH + vGap
                rowW = cw
                rowH = ch
            } else {
                rowW += if (rowW > 0) hGap + cw else cw
                rowH = maxOf(rowH, ch)
            }
        }
        // Only wraps add finished rows to totalHeight, so the last row's height is added here.
        val contentHeight = totalHeight + rowH
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(maxOf(contentHeight, suggestedMinimumHeight), heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val available = r - l - paddingLeft - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowH = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            val cw = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // This is the same rule as in onMeasure. A non-zero x offset means the row already has
            // a child, and because x already includes the trailing gap, x + cw matches rowW + hGap
            // + cw.
            if (x - paddingLeft > 0 && x + cw > paddingLeft + available) {
                x = paddingLeft
                y += rowH + vGap
                rowH = 0
            }
            // 同行垂直居中
            val centerY = y + (rowH - ch).coerceAtLeast(0) / 2
            child.layout(
                x + lp.leftMargin, centerY + lp.topMargin,
                x + lp.leftMargin + child.measuredWidth, centerY + lp.topMargin + child.measuredHeight,
            )
            x += cw + hGap
            rowH = maxOf(rowH, ch)
        }
    }
}
