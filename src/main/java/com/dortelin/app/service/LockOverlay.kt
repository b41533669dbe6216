package com.dortelin.app.service

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.dortelin.app.R
import com.dortelin.app.util.Dates
import java.util.Calendar

/**
 * 锁屏覆盖层：有悬浮窗权限时，用 activity_lock_screen 的内容（日期、时钟、倒计时、任务）
 * 盖在系统锁屏之上；点按即撤下。TimerService 每秒调用 update 刷新文字。
 */
object LockOverlay {

    private var view: View? = null

    val isShowing: Boolean get() = view != null

    fun canShow(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun show(ctx: Context) {
        if (view == null && canShow(ctx)) {
            val app = ctx.applicationContext
            val v = LayoutInflater.from(ContextThemeWrapper(app, R.style.LockScreenTheme))
                .inflate(R.layout.activity_lock_screen, null)
            v.findViewById<View>(R.id.lockRoot).setOnClickListener { hide() }
            val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            @Suppress("DEPRECATION")
            val lp = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE
            )
            // Adding can still be refused (permission withdrawn meanwhile); the overlay then stays hidden.
            runCatching { app.getSystemService(WindowManager::class.java).addView(v, lp); view = v }
        }
        update(ctx)
    }

    /** 刷新覆盖层文字，与 LockScreenActivity 的锁屏页一致。 */
    fun update(ctx: Context) {
        val v = view ?: return
        val cal = Calendar.getInstance()
        val now = cal.timeInMillis
        // Calendar's Sunday = 1 .. Saturday = 7 becomes Monday = 0 .. Sunday = 6.
        v.findViewById<TextView>(R.id.tvLockDate).text =
            "${Dates.mdLong(now)} 星期${Dates.weekdayShort((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7)}"
        v.findViewById<TextView>(R.id.tvLockClock).text = Dates.hm(now)
        v.findViewById<TextView>(R.id.tvLockCountdown).text = Dates.clock(TimerCore.displayNow())
        v.findViewById<TextView>(R.id.tvLockTask).text = Notif.taskTitle(ctx)
    }

    fun hide() {
        val v = view ?: return
        view = null
        runCatching { v.context.getSystemService(WindowManager::class.java).removeView(v) }
    }
}
