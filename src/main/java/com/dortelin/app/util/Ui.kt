/*
 * Extension helpers convert dp and sp to pixels using the display density, resolve color
 * resources, and build rounded or oval GradientDrawable backgrounds. The View, Fragment and Dialog
 * variants forward to the Context versions through their context. The Fragment versions call
 * requireContext, so they throw when the fragment is not attached.
 */
package com.dortelin.app.util

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

/** Small UI helpers used across views. */

fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density
/**
 * The result is truncated toward zero: 1.5dp at density 1.5 is 2.25px, which gives 2.
 */
fun Context.dpi(v: Float): Int = (v * resources.displayMetrics.density).toInt()
fun Context.col(id: Int): Int = ContextCompat.getColor(this, id)
fun Context.spf(v: Float): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics
)

fun View.dpi(v: Float): Int = context.dpi(v)
fun View.col(id: Int): Int = context.col(id)
fun Fragment.dpi(v: Float): Int = requireContext().dpi(v)
fun Fragment.col(id: Int): Int = requireContext().col(id)
fun Dialog.dpi(v: Float): Int = context.dpi(v)
fun Dialog.col(id: Int): Int = context.col(id)

/** Rounded GradientDrawable background. */
fun Context.roundBg(color: Int, radiusDp: Float, strokeColor: Int? = null, strokeDp: Float = 1f): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpf(radiusDp)
        setColor(color)
        // Truncation could make a stroke zero wide. For example, 1dp at density 0.75 is 0.75px and
        // truncates to 0, so the width is raised to 1px.
        if (strokeColor != null) setStroke(dpi(strokeDp).coerceAtLeast(1), strokeColor)
    }

fun View.roundBg(color: Int, radiusDp: Float, strokeColor: Int? = null, strokeDp: Float = 1f) =
    context.roundBg(color, radiusDp, strokeColor, strokeDp)

fun Fragment.roundBg(color: Int, radiusDp: Float, strokeColor: Int? = null, strokeDp: Float = 1f) =
    requireContext().roundBg(color, radiusDp, strokeColor, strokeDp)

fun Dialog.roundBg(color: Int, radiusDp: Float, strokeColor: Int? = null, strokeDp: Float = 1f) =
    context.roundBg(color, radiusDp, strokeColor, strokeDp)

fun Context.circleBg(color: Int): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(color)
}

fun View.circleBg(color: Int) = context.circleBg(color)
fun Fragment.circleBg(color: Int) = requireContext().circleBg(color)
fun Dialog.circleBg(color: Int) = context.circleBg(color)

/** Tint an ImageView's drawable. */
fun ImageView.tint(color: Int) {
    val icon = drawable ?: return
    // Mutating first keeps the tint from reaching other drawables that share the same constant
    // state. A view with no drawable returns early and stays unchanged.
    val wrapped = DrawableCompat.wrap(icon.mutate())
    DrawableCompat.setTint(wrapped, color)
    setImageDrawable(wrapped)
}

/**
 * Hiding uses GONE, so the view also gives up its space in the layout.
 */
fun View.visible(show: Boolean) { visibility = if (show) View.VISIBLE else View.GONE }

fun View.pad(h: Float, v: Float) {
    // The horizontal value pads the left and right sides and the vertical value pads the top and
    // bottom, each converted from dp.
    setPadding(dpi(h), dpi(v), dpi(h), dpi(v))
}

/** Set alpha on a TextView. */
fun TextView.setAlphaCompat(a: Float) { alpha = a }
