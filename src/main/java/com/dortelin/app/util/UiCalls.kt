package com.dortelin.app.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment

/** Receiver-first forms of the helpers in Ui.kt, as many call sites write them. */

fun dpi(view: View, v: Float): Int = view.dpi(v)
fun dpi(fragment: Fragment, v: Float): Int = fragment.dpi(v)
fun dpf(ctx: Context, v: Float): Float = ctx.dpf(v)
fun col(ctx: Context, id: Int): Int = ctx.col(id)
fun col(view: View, id: Int): Int = view.col(id)
fun col(fragment: Fragment, id: Int): Int = fragment.col(id)
fun roundBg(ctx: Context, color: Int, radiusDp: Float, strokeColor: Int? = null, strokeDp: Float = 1f) =
    ctx.roundBg(color, radiusDp, strokeColor, strokeDp)
fun circleBg(ctx: Context, color: Int) = ctx.circleBg(color)
fun circleBg(dialog: Dialog, color: Int) = dialog.circleBg(color)
fun tint(view: ImageView, color: Int) = view.tint(color)
fun visible(view: View, show: Boolean) = view.visible(show)
