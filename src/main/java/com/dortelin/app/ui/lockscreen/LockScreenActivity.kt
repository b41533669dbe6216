/*
 * Shows a full-screen activity above the system lock screen while a focus timer is active, and
 * redraws the date, clock, countdown and task title every 500 ms on the main looper. onStart sets
 * the shared `showing` flag, records when the screen was shown, cancels the full-screen
 * notification and starts the redraw loop. onStop clears the flag and stops the loop. The activity
 * finishes on a tap, on the user-present broadcast, or when render finds the timer stopped with no
 * time left. The receiver is registered in onCreate and released in onDestroy.
 */
package com.dortelin.app.ui.lockscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.service.Notif
import com.dortelin.app.service.TimerCore
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 应用内锁屏：番茄工作进行中时显示，覆盖在系统锁屏之上。
 * 点按屏幕或解锁后关闭。
 */
class LockScreenActivity : AppCompatActivity() {

    private lateinit var tvDate: TextView
    private lateinit var tvClock: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvTask: TextView

    private val handler = Handler(Looper.getMainLooper())
    private val clockFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Reposts itself after each render, so it keeps running until onStop removes it; posting it in
     * onStart again restarts it without doubling, because onStop has already removed the earlier
     * post.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 500)
        }
    }

    // 解锁后关闭，避免残留全屏覆盖
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_USER_PRESENT) finish()
        }
    }

    companion object {
        /**
         * Volatile so reads from other threads see the latest value; only this class can set it,
         * and it is true from onStart to onStop.
         */
        @Volatile var showing: Boolean = false
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked exists from API 27; older releases need the window flag instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)   // 直接显示在系统锁屏之上
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        setContentView(R.layout.activity_lock_screen)

        tvDate = findViewById(R.id.tvLockDate)
        tvClock = findViewById(R.id.tvLockClock)
        tvCountdown = findViewById(R.id.tvLockCountdown)
        tvTask = findViewById(R.id.tvLockTask)

        // 点按屏幕关闭
        findViewById<View>(R.id.lockRoot).setOnClickListener { finish() }
        applyImmersive()
        // System broadcasts such as ACTION_USER_PRESENT still reach a receiver registered as not
        // exported.
        ContextCompat.registerReceiver(this, unlockReceiver,
            IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStart() {
        super.onStart()
        showing = true
        // 记录"实际展示时刻"
        Prefs.lockShownAt = System.currentTimeMillis()
        // 锁屏已展示，撤掉全屏通知（若有）
        Notif.cancelFullscreen(this)
        // 沉浸式：主动隐藏系统栏，锁屏才真正全屏
        applyImmersive()
        handler.post(tick)
    }

    override fun onStop() {
        showing = false
        handler.removeCallbacks(tick)
        super.onStop()
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; runCatching keeps that from
        // crashing onDestroy.
        runCatching { unregisterReceiver(unlockReceiver) }
        super.onDestroy()
    }

    // 隐藏状态栏+导航栏（立即全屏；手势贴边滑出时也不会把 bar 留在锁屏上）
    @Suppress("DEPRECATION")
    private fun applyImmersive() {
        // Lets the window draw past the screen decorations, so the content also covers the status
        // and navigation bar areas.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersive()  // 获得焦点时复位，防 bar 在滑出/系统叠加后残留
    }

    private fun render() {
        val ms = TimerCore.displayNow()
        // 专注已结束且无残留 → 自行关闭
        if (!TimerCore.running && ms <= 0L) {
            finish(); return
        }
        val cal = Calendar.getInstance()
        tvDate.text = "${Dates.mdLong(cal.timeInMillis)} 星期${Dates.weekdayShort(weekdayIndex(cal))}"
        tvClock.text = clockFmt.format(cal.time)
        tvCountdown.text = Dates.clock(ms)
        // Falls back to the no-task string when taskId is not positive, the task is not found, or
        // its title is blank.
        tvTask.text = TimerCore.taskId.takeIf { it > 0 }
            ?.let { Store.task(it)?.title }?.takeIf { it.isNotBlank() } ?: getString(R.string.notif_no_task)
    }

    /** 0=周一 … 6=周日 */
    private fun weekdayIndex(cal: Calendar): Int {
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so (dow + 5) % 7 maps Monday 2 to
        // 0, Saturday 7 to 5 and Sunday 1 to 6.
        return (dow + 5) % 7
    }
}
