/*
 * Runs a foreground service that keeps a session timer moving while the device is locked. It
 * subscribes to TimerCore state changes and reacts by refreshing the ongoing notification, showing
 * or hiding LockOverlay, starting or stopping a one-second ticker on the main looper, and holding
 * or releasing a partial wake lock. Screen on/off and user-present broadcasts choose what the user
 * sees: the overlay, LockScreenActivity, or a fullscreen notification as fallback. Every
 * onStartCommand action calls startForegroundCompat before stopping or syncing.
 */
package com.dortelin.app.service

import android.app.KeyguardManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.dortelin.app.ui.lockscreen.LockScreenActivity
import com.dortelin.app.util.Prefs

/**
 * 前台计时服务。
 *
 *  - 计时状态由 [TimerCore] 维护，本服务按秒推进并同步通知、锁屏覆盖层与 WakeLock。
 *  - 亮屏/熄屏广播触发锁屏界面（覆盖层、LockScreenActivity 或全屏通知）。
 */
class TimerService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Allows only one delayed retry in startForegroundCompat. It is set before the retry is posted
     * and cleared on any success.
     */
    private var fgRetried = false
    private val ticker = object : Runnable {
        override fun run() {
            TimerCore.tick()
            LockOverlay.update(this@TimerService)
            // The ticker reschedules itself only while needTicker holds. For example, a count-up
            // timer with no overlay and no lock activity stops after one tick.
            if (needTicker()) handler.postDelayed(this, 1000L) else stopTicker()
        }
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> onScreenOff()
                Intent.ACTION_SCREEN_ON -> onScreenOn()
            }
        }
    }

    /** 用户解屏/解锁 → 撤掉覆盖层与遗留的全屏通知。 */
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_USER_PRESENT) {
                LockOverlay.hide()
                Notif.cancelFullscreen(this@TimerService)
            }
        }
    }

    /**
     * Kept in a val so onDestroy can remove the same lambda instance. syncLockOverlay already
     * calls syncTicker, and startTicker clears pending callbacks first, so the repeated call still
     * leaves one ticker.
     */
    private val onStateChanged: () -> Unit = {
        Notif.updateOngoing(this)
        if (!TimerCore.running) Notif.cancelFullscreen(this)
        syncLockOverlay()
        syncTicker()
        syncWakeLock()
    }

    override fun onCreate() {
        super.onCreate()
        TimerCore.addListener(onStateChanged)
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Screen on/off broadcasts can only be received by a receiver registered at runtime, so
        // both receivers live as long as the service, from onCreate to onDestroy.
        ContextCompat.registerReceiver(this, screenReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(
            this, unlockReceiver, IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * 同步锁屏覆盖层的显隐：
     *  - 全屏锁定开启 + 可显示覆盖层 + 系统已锁屏 + 正在计时或仍有显示时间 → 显示
     *  - 否则 → 隐藏
     *  - 覆盖层显示时撤掉全屏通知
     */
    private fun syncLockOverlay() {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // displayNow() > 0 keeps the overlay up for a stopped timer that still has a value to
        // show.
        val shouldShow = Prefs.lockFullscreen &&
            LockOverlay.canShow(this) &&
            km.isKeyguardLocked &&
            (TimerCore.running || TimerCore.displayNow() > 0)
        if (shouldShow) LockOverlay.show(this) else LockOverlay.hide()

        // This prevents the overlay and the fullscreen notification from appearing on the lock
        // screen at the same time.
        if (LockOverlay.isShowing) Notif.cancelFullscreen(this)

        syncTicker()
    }

    private fun onScreenOff() {
        // Ticks first, so the running and lock checks below see current timer state.
        TimerCore.tick()
        if (!Prefs.lockFullscreen || !TimerCore.running) return
        syncLockOverlay()
        if (LockOverlay.isShowing) return
        // 覆盖层未显示且已锁屏 → 用全屏通知兜底
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) Notif.updateFullscreen(this)
    }

    private fun onScreenOn() {
        TimerCore.tick()
        syncLockOverlay()
        if (!Prefs.lockFullscreen || !TimerCore.running) {
            if (LockScreenActivity.showing) Notif.cancelFullscreen(this)
            return
        }
        // 1) 系统锁屏 → 起 Activity
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) {
            // Any exception from startActivity is swallowed, so the notification fallback below
            // still runs.
            runCatching {
                startActivity(Intent(this, LockScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // 2) 覆盖层与锁屏 Activity 都未显示时，补全屏通知
            if (!LockOverlay.isShowing && !LockScreenActivity.showing) {
                Notif.updateFullscreen(this)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the overlay re-lay itself out, for example after rotation.
        LockOverlay.update(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Pause and resume fall through to the common path below, which re-enters the
            // foreground and updates the notification.
            ACTION_PAUSE -> { TimerCore.pause(); stopTicker() }
            ACTION_RESUME -> { TimerCore.resume(); syncTicker() }
            ACTION_STOP -> {
                // A service started through startForegroundService must call startForeground
                // before it ends. The stop path does this first, then removes the notification and
                // stops itself.
                startForegroundCompat()
                // 专注模式中途结束 = 早退；其他模式 = 结束休息。
                if (TimerCore.mode == TimerCore.MODE_FOCUS) TimerCore.stopEarly() else TimerCore.endBreak()
                stopTicker()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        startForegroundCompat()
        syncTicker()
        syncWakeLock()
        Notif.updateOngoing(this)
        return START_NOT_STICKY
    }

    /**
     * Example: a countdown that is running yields true; a count-up that is running yields true
     * only while an overlay or LockScreenActivity is visible.
     */
    private fun needTicker(): Boolean = when {
        // 未计时不 tick；倒计时每秒 tick；正计时仅在覆盖层或锁屏 Activity 显示时 tick。
        !TimerCore.running -> false
        !TimerCore.countUp -> true
        else -> LockOverlay.isShowing || LockScreenActivity.showing
    }

    private fun syncTicker() {
        if (needTicker()) startTicker() else stopTicker()
    }

    /** Android 14+ 用 specialUse，更早用 dataSync；失败则降级无类型 startForeground。 */
    private fun startForegroundCompat() {
        val n = Notif.buildOngoing(this)
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        // If the typed call fails, the untyped overload is tried with the same notification.
        var r = runCatching { startForeground(Notif.ID_ONGOING, n, serviceType) }
        if (r.isFailure) r = runCatching {
            @Suppress("DEPRECATION") startForeground(Notif.ID_ONGOING, n)
        }
        // 仍失败 → 短延迟重试一次（fgRetried 在下次成功后清零）。
        if (r.isSuccess) fgRetried = false
        // On a first failure it retries once after 500 ms; if that retry fails too, the service
        // stops.
        if (r.isFailure && !fgRetried) {
            fgRetried = true
            handler.postDelayed({ startForegroundCompat() }, 500L)
        } else if (r.isFailure) {
            // 重试也没成功 → 放弃。
            stopSelf()
        }
    }

    private fun startTicker() {
        // Removing the callback first keeps at most one tick pending. The first tick fires one
        // second after the start, not immediately.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000L)
    }

    private fun stopTicker() { handler.removeCallbacks(ticker) }

    /**
     * 倒计时进行中持 PARTIAL_WAKE_LOCK（CPU 不睡，屏幕仍按系统节能），让每秒 tick 不被推迟；
     * 其他情况释放。
     */
    private fun syncWakeLock() {
        // Only a countdown that is running holds the lock; count-up and paused states release it.
        val need = TimerCore.running && !TimerCore.countUp
        if (need) {
            if (wakeLock?.isHeld != true) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // With reference counting off, a single release frees the lock. The timeout is 4 ×
                // 60 × 60 × 1000 = 14,400,000 ms.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DorteLin:timer")
                    .apply { setReferenceCounted(false); acquire(4 * 60 * 60 * 1000L) } // 4h 上限
            }
        } else {
            releaseWakeLock()
        }
    }

    private fun releaseWakeLock() {
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        // Cleared even when release throws, so the next syncWakeLock acquires a fresh lock.
        wakeLock = null
    }

    override fun onDestroy() {
        // Stops the ticker before hiding the overlay, so no pending tick updates the overlay
        // afterwards.
        stopTicker(); releaseWakeLock(); LockOverlay.hide()
        runCatching { unregisterReceiver(screenReceiver) }
        runCatching { unregisterReceiver(unlockReceiver) }
        Notif.cancelFullscreen(this)
        TimerCore.removeListener(onStateChanged)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_PAUSE = "com.dortelin.app.PAUSE"
        const val ACTION_RESUME = "com.dortelin.app.RESUME"
        const val ACTION_STOP = "com.dortelin.app.STOP"
        const val ACTION_SYNC = "com.dortelin.app.SYNC"

        fun ensureRunning(context: Context) {
            // ACTION_SYNC matches no case in onStartCommand, so it takes the default path:
            // foreground, ticker, wake lock and notification sync.
            val i = Intent(context, TimerService::class.java).setAction(ACTION_SYNC)
            // startForegroundService 可能抛异常，忽略之。
            runCatching { ContextCompat.startForegroundService(context, i) }
        }

        /**
         * Updates only the ongoing notification and does not start the service.
         */
        fun refresh(context: Context) = Notif.updateOngoing(context)

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, TimerService::class.java)) }
            // Cancels the notification directly as well, in case stopService throws or the service
            // was not running.
            Notif.cancelOngoing(context)
        }
    }
}
