/*
 * Tests the foreground TimerService and the screens shown around it: the timer notification and
 * its buttons, LockScreenActivity, LockOverlay on screen-off and the deadline alarm.
 * TimerCore.start() asks for the service, and startedService builds it with Robolectric from that
 * exact intent. Taps on notification buttons are turned into the intent they send, which goes back
 * into onStartCommand. Notification ids used here are 1001 for the timer, 1002 for the round-done
 * message and 1003 for the full-screen lock.
 */
package com.dortelin.app

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.TextView
import com.dortelin.app.data.Store
import com.dortelin.app.service.DeadlineReceiver
import com.dortelin.app.service.LockOverlay
import com.dortelin.app.service.TimerCore
import com.dortelin.app.service.TimerService
import com.dortelin.app.ui.lockscreen.LockScreenActivity
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Jobs 7 and 8 and the deadline path: the service's notification, the lock screens, the alarm. */
class TimerServiceTest : AppTest() {

    private val nm get() = app.getSystemService(NotificationManager::class.java)

    private fun task(title: String) = Store.addTask(title, "", 0, 1, 0, 0, 0, 1)

    /**
     * Moves the main-looper clock and runs any looper work that falls due.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The TimerService that TimerCore.start() asked for, created and started with that intent. */
    private fun startedService(): TimerService {
        // Pops the service intent that start() sent, then creates and starts the service from it.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TimerService::class.java.name, intent.component?.className)
        return Robolectric.buildService(TimerService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway parent, so its views can be read
     * and clicked.
     */
    private fun notifView(n: Notification): View = n.contentView.apply(app, FrameLayout(app))

    /** Taps [id] on the timer notification; the intent it sends runs as the service's command. */
    private fun TimerService.tapNotif(id: Int): String? {
        // Clears older service intents, so nextStartedService returns only the one this tap sends.
        shadowOf(app).clearStartedServices()
        notifView(shadowOf(nm).getNotification(1001)).findViewById<View>(id).performClick()
        val sent = shadowOf(app).nextStartedService
        assertEquals(TimerService::class.java.name, sent.component?.className)
        // The service is not run for that intent here, so the test passes it to onStartCommand
        // itself.
        onStartCommand(sent, 0, 2)
        idle()
        return sent.action
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The lock screens' date line, e.g. "5月6日 星期三". */
    private fun dateLine(now: Long) = Dates.mdLong(now) + " " + SimpleDateFormat("EEEE", Locale.CHINA).format(Date(now))

    @Test
    fun notificationShowsTheTaskAndItsButtonsPauseResumeAndStop() {
        TimerCore.setTask(task("写周报"), 0)
        val activity = launch().get()
        // The main button in the activity starts the timer, which asks for the service.
        tap(activity.window.decorView, R.id.btnMain)
        val service = startedService()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val view = notifView(shadowOf(service).lastForegroundNotification)
        assertEquals("写周报", text(view, R.id.tvNotifTask))
        // The timer counts down, so the notification's chronometer is in countdown mode.
        assertTrue(view.findViewById<Chronometer>(R.id.notifChrono).isCountDown)

        assertEquals(TimerService.ACTION_PAUSE, service.tapNotif(R.id.notifPause))
        assertFalse(TimerCore.running)
        // While paused, the same button sends resume.
        assertEquals(TimerService.ACTION_RESUME, service.tapNotif(R.id.notifPause))
        assertTrue(TimerCore.running)
        advance(90)
        // Stop after 90 s records about 90 seconds (within 1), resets the remaining time to the
        // total, removes notification 1001 and stops the service.
        assertEquals(TimerService.ACTION_STOP, service.tapNotif(R.id.notifStop))
        assertFalse(TimerCore.running)
        assertEquals(TimerCore.totalMs, TimerCore.remainingNow())
        assertEquals(90.0, Store.totals().seconds.toDouble(), 1.0)
        assertNull(shadowOf(nm).getNotification(1001))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun duringABreakTheNotificationPauseIsIgnoredAndStopEndsTheBreak() {
        TimerCore.setMode(TimerCore.MODE_SHORT)
        TimerCore.start()
        val service = startedService()
        // During a break the pause button changes nothing.
        service.tapNotif(R.id.notifPause)
        assertTrue(TimerCore.running)
        advance(90)
        // Stop ends the break early, goes back to a stopped focus and records no seconds.
        service.tapNotif(R.id.notifStop)
        assertEquals(TimerCore.MODE_FOCUS, TimerCore.mode)
        assertFalse(TimerCore.running)
        assertEquals(0, Store.totals().seconds)
    }

    @Test
    fun lockScreenShowsDateClockCountdownAndTaskAndATapClosesIt() {
        TimerCore.setTask(task("背单词"), 0)
        TimerCore.start()
        // setup() takes the activity through resume.
        val controller = Robolectric.buildActivity(LockScreenActivity::class.java).setup()
        val lock = controller.get()
        advance(10)
        val root = lock.window.decorView
        val now = System.currentTimeMillis()
        assertEquals(dateLine(now), text(root, R.id.tvLockDate))
        // Either minute is allowed, in case the minute changed between drawing the clock and
        // reading it.
        assertTrue(text(root, R.id.tvLockClock) in setOf(Dates.hm(now - 60_000), Dates.hm(now)))
        // A 25-minute focus less 10 s is 24:50.
        assertEquals("24:50", text(root, R.id.tvLockCountdown))
        assertEquals("背单词", text(root, R.id.tvLockTask))
        tap(root, R.id.lockRoot)
        assertTrue(lock.isFinishing)
        // Finishes the controller's lifecycle after the tap.
        controller.pause().stop().destroy()
    }

    @Test
    fun screenOffWhileLockedShowsTheOverlayWithPermissionElseTheFullScreenNotification() {
        // Locked keyguard plus overlay permission: screen-off should show the in-window overlay.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ShadowSettings.setCanDrawOverlays(true)
        TimerCore.start()
        startedService()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(LockOverlay.isShowing)
        advance(5)
        // The overlay's view is private, so it is read by reflection.
        val overlay = LockOverlay::class.java.getDeclaredField("view").apply { isAccessible = true }.get(LockOverlay) as View
        // 25:00 less 5 s.
        assertEquals("24:55", text(overlay, R.id.tvLockCountdown))
        assertEquals(app.getString(R.string.notif_no_task), text(overlay, R.id.tvLockTask))
        assertEquals(dateLine(System.currentTimeMillis()), text(overlay, R.id.tvLockDate))
        // With the overlay shown, no full-screen notification is posted.
        assertNull(shadowOf(nm).getNotification(1003))
        tap(overlay, R.id.lockRoot)
        assertFalse(LockOverlay.isShowing)

        // Without overlay permission, screen-off posts notification 1003, whose full-screen intent
        // targets LockScreenActivity.
        ShadowSettings.setCanDrawOverlays(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertFalse(LockOverlay.isShowing)
        val full = shadowOf(nm).getNotification(1003).fullScreenIntent
        assertEquals(LockScreenActivity::class.java.name, shadowOf(full).savedIntent.component?.className)
        // Turning the screen on then starts LockScreenActivity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aCountdownPastItsEndCompletesThroughTheDeadlineAlarm() {
        val id = task("跑步")
        // Stopped 60 s focus snapshot for the task.
        Prefs.saveTimer(0, false, false, 60_000, 60_000, 0, 0, 0, "", "", 0, 0, 0, id, 0, 0, 0)
        TimerCore.init(app)
        TimerCore.start()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm type decides which clock the trigger time is measured against.
        val clock = if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) SystemClock.elapsedRealtime() else System.currentTimeMillis()
        // The alarm is set about 60 s ahead, within 1 s.
        assertEquals(60_000.0, (alarm.triggerAtTime - clock).toDouble(), 1_000.0)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(DeadlineReceiver::class.java.name, intent.component?.className)
        advance(61)
        // Moves past the end, then delivers the alarm's broadcast by hand.
        app.sendBroadcast(intent)
        idle()
        assertEquals(60, Store.totals().seconds)
        assertTrue(Store.task(id)!!.done)
        // Exactly one record, so moving the looper and then firing the alarm must not record the
        // round twice.
        assertEquals(1, Store.tasks().count { it.originId == id })
        val done = shadowOf(nm).getNotification(1002)
        assertEquals(app.getString(R.string.notif_focus_done), done.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
