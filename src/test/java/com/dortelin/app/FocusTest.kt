package com.dortelin.app

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dortelin.app.data.Store
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 2–6 and 12 on the Focus tab, then the rules its buttons and dial rest on. */
class FocusTest : AppTest() {

    private lateinit var root: View

    private fun open(): MainActivity = launch().get().also { focusRoot(it) }
    private fun focusRoot(a: MainActivity) { root = a.supportFragmentManager.findFragmentByTag("tab0")!!.requireView() }
    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = tap(root, id)
    private fun pass(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    private fun s(id: Int) = app.getString(id)
    private fun toasted(id: Int) = ShadowToast.showedToast(s(id))

    /** A stopped timer snapshot restored as after a restart. */
    private fun snapshot(totalMs: Long = 0, task: Long = 0, countUp: Boolean = false, accumMs: Long = 0, round: Int = 0) {
        Prefs.timerTotalMs = totalMs; Prefs.timerTaskId = task; Prefs.timerCountUp = countUp
        Prefs.timerAccumMs = accumMs; Prefs.timerRound = round
        TimerCore.init(app)
    }

    private fun addTask(title: String, pid: Long, minutes: Int = 25) =
        Store.addTask(title, "", pid, 1, minutes, Dates.todayStart(), 0, 1)

    private fun record(task: Long) = Store.tasks().single { it.originId == task }

    /** Types [text] into the open reason sheet and confirms it. */
    private fun reason(text: String) {
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.etFinishReason).setText(text)
        d.findViewById<View>(R.id.btnFinishNow).performClick(); idle()
    }

    /** One gesture on the dial: down, one move by (dx, dy) px, up. */
    private fun drag(dx: Float, dy: Float) {
        val dial = root.findViewById<View>(R.id.dialWrap)
        for ((action, k) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            val ev = MotionEvent.obtain(0L, 0L, action, 150f + dx * k, 140f + dy * k, 0)
            dial.dispatchTouchEvent(ev); ev.recycle()
        }
        idle()
    }

    private fun dp(v: Int) = v * app.resources.displayMetrics.density

    /** Taps the row in the open picker sheet whose title is [title]. */
    private fun pick(title: String) {
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.pickList)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.rowTitle)?.text == title }.performClick()
        idle()
    }

    // —— job 2 ——

    @Test
    fun countdownPausedWithReasonEndsByItselfThenBreakStarts() {
        val pid = Store.addProject("写作", 0xFF3366CC.toInt())
        val tid = addTask("初稿", pid)
        snapshot(totalMs = 60_000, task = tid)
        open()
        tap(R.id.btnMain)
        assertTrue(TimerCore.running)
        assertEquals(s(R.string.pause), text(R.id.btnMain))
        pass(10)
        tap(R.id.btnMain)                       // opens the pause sheet; pausing waits for its button
        assertTrue(TimerCore.running)
        reason("【电话】")
        assertFalse(TimerCore.running)
        assertEquals(s(R.string.resume), text(R.id.btnMain))
        tap(R.id.btnMain)
        assertTrue(TimerCore.running)
        pass(51)

        assertEquals(1, Store.totals().pomodoros)
        assertEquals(60, Store.totals().seconds)
        assertTrue(record(tid).note.startsWith("暂停原因：电话｜"))
        assertTrue(Store.task(tid)!!.done)
        val vib = app.getSystemService(Vibrator::class.java)
        assertArrayEquals(longArrayOf(0, 130, 90, 130), shadowOf(vib).pattern)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TITLE) == s(R.string.notif_focus_done)
        })
        assertEquals(TimerCore.MODE_SHORT, TimerCore.mode)
        assertTrue(TimerCore.running)           // Prefs.autoStartBreak is on by default
        assertEquals(s(R.string.end_break), text(R.id.btnMain))
    }

    @Test
    fun resetRecordsNothingAndFinishEarlyKeepsTheReason() {
        val tid = addTask("复习", Store.addProject("学习", 0xFF22AA66.toInt()))
        snapshot(task = tid)
        open()
        tap(R.id.btnMain); pass(30)
        tap(R.id.btnReset)
        assertFalse(TimerCore.running)
        assertEquals("25:00", text(R.id.tvTime))
        assertEquals(s(R.string.start), text(R.id.btnMain))
        assertEquals(0, Store.totals().seconds)

        tap(R.id.btnMain); pass(120)
        tap(R.id.btnFinish)
        reason("做完了")
        assertFalse(TimerCore.running)
        assertEquals(120, Store.totals().seconds)
        assertTrue(record(tid).note.startsWith("结束原因：做完了｜计划25分钟"))
        assertTrue(Store.task(tid)!!.done)
        assertTrue(toasted(R.string.finish_saved))
    }

    // —— job 3 ——

    @Test
    fun swipeSwitchesToCountUpWhichStartsPausesAndSwitchesBack() {
        open()
        drag(-dp(60), 0f)
        assertTrue(TimerCore.countUp)
        assertEquals(s(R.string.count_up), text(R.id.tvModeLabel))
        assertEquals(s(R.string.start_timing), text(R.id.btnMain))
        tap(R.id.btnMain)
        assertTrue(TimerCore.running)
        tap(R.id.btnMain); reason("")
        assertFalse(TimerCore.running)
        drag(dp(60), 0f)
        assertFalse(TimerCore.countUp)
        assertEquals(s(R.string.count_down), text(R.id.tvModeLabel))
    }

    @Test
    fun endingCountUpRecordsOnlyFromSixtySeconds() {
        val tid = addTask("阅读", Store.addProject("读书", 0xFF996633.toInt()))
        snapshot(task = tid, countUp = true, accumMs = 59_000)
        open()
        tap(R.id.btnFinish)
        assertEquals(0, Store.totals().seconds)
        assertTrue(Store.tasks().none { it.originId == tid })
        assertEquals(s(R.string.start_timing), text(R.id.btnMain))

        snapshot(task = tid, countUp = true, accumMs = 90_000)
        tap(R.id.btnMain)                       // a paused count-up resumes
        assertTrue(TimerCore.running)
        tap(R.id.btnFinish)
        assertFalse(TimerCore.running)
        assertEquals(90, Store.totals().seconds)
        assertEquals(90, record(tid).logSeconds)
        assertTrue(Store.task(tid)!!.done)
    }

    // —— job 4 ——

    @Test
    fun draggingTheDialSetsAndKeepsTheLength() {
        open()
        drag(0f, -dp(9 * 10 + 4))               // 9 dp per minute up
        assertEquals("35:00", text(R.id.tvTime))
        assertEquals(35 * 60_000L, Prefs.timerTotalMs)
        drag(0f, dp(9 * 100))
        assertEquals(5, TimerCore.durationMinutes())
        drag(0f, -dp(9 * 300))
        assertEquals("3:00:00", text(R.id.tvTime))
        TimerCore.init(app)
        assertEquals(180, TimerCore.durationMinutes())
    }

    // —— job 5 ——

    private fun filledDots(): Int {
        val dots = root.findViewById<ViewGroup>(R.id.dots)
        val brand = ContextCompat.getColor(app, R.color.brand)
        val rest = ContextCompat.getColor(app, R.color.rest)
        return (0 until dots.childCount).count {
            (dots.getChildAt(it).background as GradientDrawable).color!!.defaultColor in setOf(brand, rest)
        }
    }

    @Test
    fun breakSegmentStartsAndEndsAShortBreakAndDotsCountRounds() {
        snapshot(round = 3)
        open()
        assertEquals(3, filledDots())
        tap(R.id.segBreak)
        assertEquals(TimerCore.MODE_SHORT, TimerCore.mode)
        assertEquals("05:00", text(R.id.tvTime))
        assertEquals(View.GONE, root.findViewById<View>(R.id.taskCard).visibility)
        assertEquals(s(R.string.start_break), text(R.id.btnMain))
        tap(R.id.btnMain)
        assertTrue(TimerCore.running)
        tap(R.id.segFocus)                      // refused while the break runs
        assertEquals(TimerCore.MODE_SHORT, TimerCore.mode)
        tap(R.id.btnMain)
        assertFalse(TimerCore.running)
        assertEquals(TimerCore.MODE_FOCUS, TimerCore.mode)
        assertEquals(s(R.string.start), text(R.id.btnMain))
    }

    // —— job 6 ——

    @Test
    fun pickerListsProjectsThenTasksAndCreatesATask() {
        val home = Store.addProject("家务", 0xFF777777.toInt())
        val work = Store.addProject("工作", 0xFF3366CC.toInt())
        addTask("洗碗", home)
        addTask("周报", work, 40)
        val mail = addTask("回邮件", work, 30)
        open()
        tap(R.id.taskCard)
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.pickList)
        assertEquals(2, list.childCount)
        pick("工作")
        assertEquals(2, list.childCount)
        pick("回邮件")
        assertEquals(mail, TimerCore.taskId)
        assertEquals("回邮件", text(R.id.tvTask))
        assertEquals("30:00", text(R.id.tvTime))

        tap(R.id.taskCard); pick("家务")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pickClear).performClick(); idle()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.etTitle).setText("拖地")
        sheet.findViewById<View>(R.id.btnSave).performClick(); idle()
        val made = Store.projectTasks(home).single { it.title == "拖地" }
        assertEquals(made.id, TimerCore.taskId)
        assertEquals("拖地", text(R.id.tvTask))
    }

    // —— job 12 ——

    private fun play(a: MainActivity, title: String) {
        a.tab(MainActivity.TAB_TASKS)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2000)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvTitle)?.text?.contains(title) == true }
            .findViewById<View>(R.id.btnPlay).performClick()
        idle()
    }

    @Test
    fun playButtonStartsFocusOnTheTaskAndIsRefusedWhileRunning() {
        val pid = Store.addProject("运动", 0xFF22AA66.toInt())
        val run = addTask("跑步", pid, 30)
        addTask("拉伸", pid)
        val a = open()
        play(a, "跑步")
        assertTrue(a.supportFragmentManager.findFragmentByTag("tab0")!!.isVisible)
        assertTrue(TimerCore.running)
        assertEquals(run, TimerCore.taskId)
        assertEquals(30, TimerCore.durationMinutes())
        assertEquals("跑步", text(R.id.tvTask))
        assertFalse(root.findViewById<View>(R.id.taskCard).isClickable)

        play(a, "拉伸")
        assertTrue(toasted(R.string.timer_busy))
        assertEquals(run, TimerCore.taskId)
        assertTrue(a.supportFragmentManager.findFragmentByTag("tab0")!!.isVisible)
    }

    // —— rules ——

    @Test
    fun finishBeforeStartOnlyToastsAndRunningRefusesSwipeAndDrag() {
        open()
        tap(R.id.btnFinish)
        assertTrue(toasted(R.string.finish_need_start))
        assertEquals(null, ShadowDialog.getLatestDialog())

        drag(-dp(30), 0f)                       // a short swipe switches nothing
        assertFalse(TimerCore.countUp)
        tap(R.id.btnMain)
        drag(-dp(60), 0f)
        assertTrue(toasted(R.string.timer_busy))
        assertFalse(TimerCore.countUp)
        drag(0f, -dp(90))
        assertEquals(25, TimerCore.durationMinutes())
    }

    @Test
    fun aFullRowOfDotsMeansTheLongBreak() {
        snapshot(round = 4)
        open()
        assertEquals(4, filledDots())
        tap(R.id.segBreak)
        assertEquals(TimerCore.MODE_LONG, TimerCore.mode)
        assertEquals("15:00", text(R.id.tvTime))
        tap(R.id.segFocus)
        assertEquals(TimerCore.MODE_FOCUS, TimerCore.mode)
        assertEquals("25:00", text(R.id.tvTime))
    }
}
