package com.dortelin.app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import com.dortelin.app.R

/** Bottom-anchored dialog. [fitOnIme] keeps the content above the on-screen keyboard. */
open class SheetDialog(context: Context) : Dialog(context, R.style.SheetDialog) {

    private var imeContainer: FrameLayout? = null
    private var imeListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var fullHeight = false

    init {
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            it.setGravity(Gravity.BOTTOM)
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val lp = it.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.45f
            it.attributes = lp
        }
    }

    override fun setContentView(view: android.view.View) {
        super.setContentView(view)
        (view.parent as? android.view.View)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    override fun dismiss() {
        val l = imeListener
        val c = imeContainer
        // The layout listener holds frame and content, so it is detached before the dialog goes
        // away; show() attaches it again.
        if (l != null && c != null) c.viewTreeObserver?.removeOnGlobalLayoutListener(l)
        super.dismiss()
    }

    /** Re-home [content] at the bottom of a full-height container and, while the
     *  keyboard covers more than 80dp of it, shift [content] up by the covered height. */
    fun fitOnIme(content: android.view.View) {
        val frame = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // The content keeps its own height and sits at the bottom of the full-height frame.
        content.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        frame.addView(content)
        setContentView(frame)
        fullHeight = true   // window layout is applied on show()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // 80dp in pixels, e.g. density 2.75 gives 220 px.
        val threshold = (context.resources.displayMetrics.density * 80).toInt()
        val l = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                frame.getWindowVisibleDisplayFrame(r)
                // Example: frame 2000 px high, visible bottom 1200 gives an overlap of 800, so
                // content moves up 800 px. An overlap of 80dp or less, such as a navigation bar,
                // leaves it in place.
                val overlap = frame.height - r.bottom
                content.translationY = if (overlap > threshold) -overlap.toFloat() else 0f
            }
        }
        frame.viewTreeObserver.addOnGlobalLayoutListener(l)
        imeContainer = frame
        imeListener = l
    }

    override fun show() {
        super.show()
        // The layout listener goes back on after a dismiss; removed first so it is never added twice.
        imeListener?.let { l -> imeContainer?.viewTreeObserver?.run { removeOnGlobalLayoutListener(l); addOnGlobalLayoutListener(l) } }
        // Sized after super.show(). In fitOnIme mode the window fills the screen, so frame.height
        // covers the area the keyboard can overlap.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (fullHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
