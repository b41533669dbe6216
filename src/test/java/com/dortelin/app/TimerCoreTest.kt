/*
 * Tests TimerCore's round logic without any UI. Most tests save a timer snapshot with
 * Prefs.saveTimer and call TimerCore.init, as a restarted process would. They then start the
 * timer, move Robolectric's main-looper clock and call tick so the core sees the new time.
 * Outcomes are read from Store totals and task records, from TimerCore's mode, round and running
 * state, and from notification 1002.
 */
package com.dortelin.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import com.dortelin.app.data.Store
import com.dortelin.app.service.TimerCore
import com.dortelin.app.service.TimerCore.MODE_FOCUS
import com.dortelin.app.service.TimerCore.MODE_LONG
import com.dortelin.app.service.TimerCore.MODE_SHORT
import com.dortelin.app.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** TimerCore's rules: completion, rounds and long breaks, auto-start, restore after a restart. */
class TimerCoreTest : AppTest() {

    /**
     * Adds an undated task whose fifth argument, the focus length, is 0.
     */
    private fun task(title: String) = Store.addTask(title, "", 0, 1, 0, 0, 0, 1)

    /** Saves a timer snapshot as a previous process left it, then restores it as a new one would. */
    private fun restore(
        mode: Int = MODE_FOCUS, running: Boolean = false, countUp: Boolean = false, total: Long = 60_000,
        endAt: Long = 0, endElapsed: Long = 0, offset: Long = 0, notes: String = "", started: Long = 0,
        task: Long = 0, round: Int = 0,
    ) {
        // The total fills two positional slots, and the rest of the snapshot is zero or empty
        // apart from the given fields.
        Prefs.saveTimer(mode, running, countUp, total, total, endAt, endElapsed, offset, "", notes, 0, 0, started, task, 0, round, 0)
        TimerCore.init(app)
    }

    /** Starts the current round and lets the clock run past its end (one minute in these tests). */
    private fun runToEnd() {
        TimerCore.start()
        // Moves the clock 61 s past a 60 s round and runs due looper work. tick() then makes the
        // core check the clock at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        TimerCore.tick()
    }

    @Test
    fun focusEndRecordsItsLengthNotesAndTaskThenABreakEndRecordsNothing() {
        // The snapshot's 60 s round, not the task's 20 minutes, decides what is recorded.
        val id = Store.addTask("读书", "", 0, 1, 20, 0, 0, 1)   // the task's focus length differs from Settings' 25
        // A one-minute break, so the second 61 s advance ends it.
        Prefs.shortBreakMinutes = 1
        restore(task = id, notes = "电话打断")
        runToEnd()
        // One pomodoro of 60 seconds, matching the snapshot total.
        assertEquals(60, Store.totals().seconds)
        assertEquals(1, Store.totals().pomodoros)
        // A completion record with originId = task carries the notes and 60 logged seconds, and
        // the task itself is marked done.
        val record = Store.tasks().single { it.originId == id }
        assertEquals("电话打断", record.note)
        assertEquals(60, record.logSeconds)
        assertTrue(Store.task(id)!!.done)
        assertEquals(1, TimerCore.round)
        assertEquals(MODE_SHORT, TimerCore.mode)
        assertTrue(TimerCore.running)

        // The break ends and adds no seconds. The next focus takes the task's length, 20 × 60_000
        // = 1_200_000 ms, and the notification names 20 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        TimerCore.tick()
        assertEquals(60, Store.totals().seconds)
        assertEquals(1, TimerCore.round)
        assertEquals(MODE_FOCUS, TimerCore.mode)
        assertEquals(20 * 60_000L, TimerCore.totalMs)
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertEquals(app.getString(R.string.notif_break_done_text, 20), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertFalse(TimerCore.running)
    }

    @Test
    fun everyNthRoundIsFollowedByALongBreakWithTheIntervalAtLeastTwo() {
        // Long break after every third round.
        Prefs.longBreakEvery = 3
        // Restores the given round, finishes one focus and returns the mode chosen next.
        fun nextBreak(round: Int): Int { restore(round = round); runToEnd(); return TimerCore.mode }
        // Round 2 finishes as the third, and 3 is a multiple of 3, so a long break follows.
        assertEquals(MODE_LONG, nextBreak(2))
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertEquals(app.getString(R.string.notif_focus_done_text, Prefs.longBreakMinutes),
            done.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Round 3 finishes as the fourth, so a short break follows.
        assertEquals(MODE_SHORT, nextBreak(3))
        // A stored interval below the setter's range still means every second round.
        app.getSharedPreferences("dortelin", 0).edit().putInt("long_every", 1).commit()
        // The stored 1 acts as 2: finishing the first round gives a short break and finishing the
        // second a long one.
        assertEquals(MODE_SHORT, nextBreak(0))
        assertEquals(MODE_LONG, nextBreak(1))
    }

    @Test
    fun autoStartFollowsTheSettingsForBreakAndFocus() {
        // Breaks wait for a manual start, but focus rounds start by themselves.
        Prefs.autoStartBreak = false
        Prefs.autoStartFocus = true
        Prefs.shortBreakMinutes = 1
        restore()
        runToEnd()
        assertEquals(MODE_SHORT, TimerCore.mode)
        assertFalse(TimerCore.running)
        // Starts the waiting break by hand. When it ends, focus starts on its own.
        runToEnd()
        assertEquals(MODE_FOCUS, TimerCore.mode)
        assertTrue(TimerCore.running)
    }

    @Test
    fun aRoundThatEndedWhileTheProcessWasGoneIsRecordedOnlyIfNinetyPercentRan() {
        val id = task("写代码")
        // The round ended 5 s ago, while no process was running.
        val end = System.currentTimeMillis() - 5_000
        // Started 540 s before a 600 s round's end, which is 540 / 600 = 90 %, so the full 600 s
        // is recorded.
        restore(running = true, total = 600_000, endAt = end, started = end - 540_000, task = id, notes = "笔记")
        assertEquals(600, Store.totals().seconds)
        assertEquals(end, Store.lastSessions()[id]!!.endAt)
        val record = Store.tasks().single { it.originId == id }
        // The record's note is the saved notes plus a line marking it as recovered.
        assertEquals("笔记\n" + app.getString(R.string.task_note_recovered), record.note)
        assertTrue(Store.task(id)!!.done)
        assertEquals(1, TimerCore.round)
        assertFalse(TimerCore.running)

        val other = task("未满")
        // 539 s is 89.8 %, under the threshold, so nothing is recorded.
        restore(running = true, total = 600_000, endAt = end, started = end - 539_000, task = other)
        // A break that ended while the process was gone returns to a stopped focus and leaves the
        // round at 0.
        restore(mode = MODE_SHORT, running = true, total = 60_000, endAt = end, started = end - 60_000, task = other)
        assertEquals(600, Store.totals().seconds)
        assertFalse(Store.task(other)!!.done)
        assertEquals(0, TimerCore.round)
        assertEquals(MODE_FOCUS, TimerCore.mode)
        assertFalse(TimerCore.running)
    }

    @Test
    fun restoreContinuesARunningRoundAndStopsWhatCannotRun() {
        val now = System.currentTimeMillis()
        val el = SystemClock.elapsedRealtime()
        // The end is given on both clocks, with the offset between them. Robolectric's clock does
        // not move, so exactly 200_000 ms remain.
        restore(running = true, total = 600_000, endAt = now + 200_000, endElapsed = el + 200_000, offset = el - now, started = now - 400_000)
        assertTrue(TimerCore.running)
        assertEquals(200_000, TimerCore.remainingNow())

        // A stopped break snapshot restores as a stopped focus with the full Settings length.
        restore(mode = MODE_SHORT, total = 300_000)
        assertEquals(MODE_FOCUS, TimerCore.mode)
        assertEquals(Prefs.focusMinutes * 60_000L, TimerCore.remainingNow())

        // A running count-up snapshot is restored stopped.
        restore(running = true, countUp = true)
        assertFalse(TimerCore.running)
    }
}
