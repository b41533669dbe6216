/*
 * Builds small views for option rows: makeChip returns a TextView whose text colour and background
 * switch on the selected flag, with an optional leading dot drawn by dotDrawable, and gives it
 * wrap-content LinearLayout params with an end margin.
 */
package com.dortelin.app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dortelin.app.R

fun Context.dotDrawable(color: Int, sizeDp: Float = 8f): Drawable =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        // Setting a size gives the oval an intrinsic width and height, which makeChip's
        // setCompoundDrawablesRelativeWithIntrinsicBounds call uses as the dot's bounds.
        setSize(dpi(sizeDp), dpi(sizeDp))
    }

/** 选项胶囊：选中时用品牌色文字与选中背景，可带一个小圆点前缀 */
fun Context.makeChip(text: String, selected: Boolean, dotColor: Int? = null): TextView =
    TextView(this).apply {
        this.text = text
        textSize = 12.5f
        gravity = Gravity.CENTER
        setTextColor(col(if (selected) R.color.brand else R.color.text_secondary))
        background = ContextCompat.getDrawable(
            this@makeChip,
            if (selected) R.drawable.bg_chip_on else R.drawable.bg_chip_off,
        )
        setPadding(dpi(12f), dpi(7f), dpi(12f), dpi(7f))
        if (dotColor != null) {
            // The dot goes in the relative start slot, so it sits before the text in left-to-right
            // layouts and after it in right-to-left layouts.
            setCompoundDrawablesRelativeWithIntrinsicBounds(this@makeChip.dotDrawable(dotColor), null, null, null)
            compoundDrawablePadding = dpi(5f)
        }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = dpi(8f) }
    }
