/*
 * Drives the Tasks tab of MainActivity under Robolectric and checks what the list shows. The tests
 * cover filter chips and their saved summary, row spans and meta text, the add/edit/delete sheet,
 * the done checkbox, and how repeating series roll and display. Each test seeds tasks through
 * Store, then openTasks launches the activity, waits for its roll worker, switches to the Tasks
 * tab and keeps that tab's root view in v. The helpers read task ids from the adapter's current
 * list and tap chips, buttons or dialog texts. Each tap is followed by idle(), so posted work and
 * list diffs land before the asserts.
 */
package com.dortelin.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.RecyclerView
import com.dortelin.app.data.Store
import com.dortelin.app.model.Task
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.ui.tasks.IconGapSpan
import com.dortelin.app.ui.tasks.MidStrikeSpan
import com.dortelin.app.ui.tasks.PinIconSpan
import com.dortelin.app.ui.tasks.TaskAdapter
import com.dortelin.app.ui.tasks.TaskSheet
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Jobs 9, 10, 11, 13 through the Tasks tab, and the list's filter and series rules. */
class TasksTest : AppTest() {
    /**
     * Re-read on every use, so each call gets Dates' start of the current day.
     */
    private val today get() = Dates.todayStart()
    /**
     * Set by openTasks and used by drainRoll to reach the activity's worker.
     */
    private lateinit var act: MainActivity
    private lateinit var v: View

    /** List diffs run inline, so a reload reaches the screen on idle(). */
    @Before
    fun inlineDiffs() {
        // Reflection swaps AsyncDifferConfig.Builder's static diff executor for one that runs
        // inline. Differs built afterwards compute diffs on the calling thread, and the result is
        // posted to the main looper, where idle() delivers it.
        AsyncDifferConfig.Builder::class.java.getDeclaredField("sDiffExecutor")
            .apply { isAccessible = true }.set(null, Executor { it.run() })
    }

    /**
     * Defaults for the seeded tasks: priority 1, 25 focus minutes, due today, no repeat and
     * urgency 1.
     */
    private fun add(title: String, project: Long = 0, due: Long = today, repeat: Int = 0, pri: Int = 1, urg: Int = 1) =
        Store.addTask(title, "", project, pri, 25, due, repeat, 1, urg)

    /** Waits for the activity's roll worker, then runs what it posted. */
    private fun drainRoll() {
        (MainActivity::class.java.getDeclaredField("rollExecutor").apply { isAccessible = true }
            .get(act) as ExecutorService).submit {}.get()
        // submit{}.get() blocks until the empty job has run on the activity's executor. idle()
        // then runs whatever the roll posted back to the main thread.
        idle()
    }

    /**
     * Returns the launch controller from the first also, which lets a test destroy the activity
     * and relaunch it. The roll is drained before the tab switch, so the list already holds rolled
     * series.
     */
    private fun openTasks() = launch().also { act = it.get(); drainRoll(); act.tab(MainActivity.TAB_TASKS) }
        .also { v = act.supportFragmentManager.findFragmentByTag("tab1")!!.requireView() }

    private fun text(id: Int, root: View = v) = root.findViewById<TextView>(id).text.toString()
    private val recycler get() = v.findViewById<RecyclerView>(R.id.recycler)
    /**
     * Casts every row to Row.Item, so the lists checked here must hold task rows only.
     */
    private fun shown() = (recycler.adapter as TaskAdapter).currentList.map { (it as TaskAdapter.Row.Item).task.id }
    /**
     * Gets the view for a task's row. For an id that is absent or not laid out, indexOf gives -1
     * or the holder is null, and the !! fails.
     */
    private fun row(id: Long) = recycler.findViewHolderForAdapterPosition(shown().indexOf(id))!!.itemView

    /** Taps the chip [label] in filter row [row] (project, time, importance, urgency, status). */
    private fun chip(row: Int, label: String) {
        // Each filter row's second child holds the chips. single() fails when the label is missing
        // or appears twice, which also checks that labels are unique within a row.
        val flow = (v.findViewById<ViewGroup>(R.id.filterPanel).getChildAt(row) as ViewGroup).getChildAt(1) as ViewGroup
        (0 until flow.childCount).map { flow.getChildAt(it) as TextView }.single { it.text == label }.performClick()
        idle()
    }

    /**
     * Root and all its descendants, depth first. It is used to find dialog views that have no
     * known id.
     */
    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Requires exactly one TextView with that exact text under the root.
     */
    private fun tapText(root: View, label: String) { all(root).single { it is TextView && it.text == label }.performClick(); idle() }
    private fun task(id: Long): Task? = Store.task(id)

    @Test
    fun filtersSummaryPanelCountsAndEmptyTextsAreKeptAcrossRelaunch() {
        // Tasks a and b are due today in different projects, one is due tomorrow, and a daily
        // series was due yesterday.
        val work = Store.addProject("工作", 1); val study = Store.addProject("学习", 2)
        val a = add("写周报", work, pri = 2, urg = 2)
        val b = add("背单词", study, urg = 0)
        add("明天开会", work, due = Dates.addDays(today, 1))
        val run = add("晨跑", study, due = Dates.addDays(today, -1), repeat = 1)
        // Keeps the first controller so the activity can be torn down before the relaunch.
        val first = openTasks()
        // The roll during openTasks closed the overdue daily root and added one instance whose
        // originId is run.
        val inst = Store.tasks().single { it.originId == run }.id
        assertEquals(listOf(a, inst, b), shown())   // series: root closed by the roll + instance = one row
        assertEquals("共3项", text(R.id.tvCount))
        // Default summary, one part per filter row in the order project, time, importance,
        // urgency, status.
        assertEquals("全部 · 今天 · 全部 · 全部 · 全部", text(R.id.tvFilterSummary))
        val panel = v.findViewById<View>(R.id.filterPanel)
        tap(v, R.id.filterHeader)
        assertTrue(panel.isShown && Prefs.uiFilterExpanded)
        // Picking a project leaves only the "学习" tasks. It also collapses the panel and saves that
        // state, which the next assert checks.
        chip(0, "学习")
        assertEquals(listOf(inst, b), shown())
        assertTrue(panel.visibility == View.GONE && !Prefs.uiFilterExpanded)
        // No "学习" task has priority 2, so the list is empty and shows the filter-specific empty
        // text.
        chip(2, "重要")
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("没有符合筛选条件的任务", text(R.id.tvEmpty))
        // Resets importance, then asks for "不急" urgency (b has urgency 0) and open status, which
        // leaves only b.
        chip(2, "全部"); chip(3, "不急"); chip(4, "待办")
        assertEquals(listOf(b), shown())
        assertEquals("1项待办", text(R.id.tvCount))
        // With status "已完成" only the root closed by the roll is left.
        chip(3, "全部"); chip(4, "已完成")
        assertEquals(listOf(run), shown())
        assertEquals("已完成1项", text(R.id.tvCount))
        // Expands the panel again before teardown, so the relaunch can check that the expanded
        // state was saved.
        tap(v, R.id.filterHeader)
        first.pause().stop().destroy()
        openTasks()
        // After relaunch the summary rebuilds the saved choices: project, today, all, all, done.
        assertEquals("学习 · 今天 · 全部 · 全部 · 已完成", text(R.id.tvFilterSummary))
        assertTrue(v.findViewById<View>(R.id.filterPanel).isShown)
        assertEquals(listOf(run), shown())
    }

    @Test
    fun doneAndPinnedRowsBindTitleSpansCheckAndMeta() {
        // Stores the five filter values before launch so both rows in this test are listed.
        Prefs.saveUiFilter(0, 0, -1, -1, -1)
        val rent = add("交房租")
        Store.setTaskDone(rent, true)
        // Undated task with repeat type 4; its title is expected to carry the pin icon.
        val water = add("喝水", due = 0, repeat = 4)
        openTasks()
        val done = row(rent)
        val title = done.findViewById<TextView>(R.id.tvTitle).text as Spanned
        val strike = title.getSpans(0, title.length, MidStrikeSpan::class.java).single()
        // The strike span covers the whole three-character title, from offset 0 to 3.
        assertEquals(0 to 3, title.getSpanStart(strike) to title.getSpanEnd(strike))
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.checkMark).visibility)
        val at = task(rent)!!.doneAt
        // Meta for a done task: the name shown for project 0, then the completion date with
        // weekday and time.
        assertEquals("收集箱 · 完成于 ${Dates.dateWithWeek(at)} ${Dates.hms(at)}", text(R.id.tvMeta, done))
        val open = row(water)
        val pinned = open.findViewById<TextView>(R.id.tvTitle).text as Spanned
        val gap = pinned.getSpans(0, pinned.length, IconGapSpan::class.java).first()
        val pin = pinned.getSpans(0, pinned.length, PinIconSpan::class.java).single()
        // The title "喝水" has two characters, so the gap span starts at offset 2 and the pin icon
        // at 3, after the text.
        assertEquals(listOf(2, 3), listOf(pinned.getSpanStart(gap), pinned.getSpanStart(pin)))
        assertEquals(0, pinned.getSpans(0, pinned.length, MidStrikeSpan::class.java).size)
        assertEquals(View.GONE, open.findViewById<View>(R.id.checkMark).visibility)
        // An open task's meta shows the project and its 25 focus minutes instead of a completion
        // time.
        assertEquals("收集箱 · 25分钟", text(R.id.tvMeta, open))
    }

    @Test
    fun taskSheetRequiresTitleSavesEveryFieldEditsAndDeletesAfterConfirmation() {
        val work = Store.addProject("工作", 1)
        openTasks()
        // With no tasks at all the empty text invites adding one, unlike the filter-empty text in
        // the first test.
        assertEquals("还没有任务，点 + 添加一个", text(R.id.tvEmpty))
        tap(v, R.id.btnAdd)
        val sheet = ShadowDialog.getLatestDialog() as TaskSheet
        val s = sheet.window!!.decorView
        val title = s.findViewById<EditText>(R.id.etTitle)
        // Saving with an empty title keeps the sheet open and sets an error on the title field.
        tap(s, R.id.btnSave)
        assertTrue(sheet.isShowing && title.error != null)
        // Padded title; the saved record holds it trimmed.
        title.setText(" 读论文 ")
        s.findViewById<EditText>(R.id.etNote).setText("第三章")
        tapText(s, "工作"); tapText(s, "重要"); tapText(s, "不急")
        // Starting from 25, plus, plus, minus gives 30, which implies a step of 5 minutes.
        tap(s, R.id.btnFocusPlus); tap(s, R.id.btnFocusPlus); tap(s, R.id.btnFocusMinus)
        assertEquals("30分钟", text(R.id.tvFocus, s))
        tap(s, R.id.tvFocus)
        val typed = dialogRoot()
        val input = all(typed).single { it is EditText } as EditText
        // A non-number is rejected: the typed-minutes dialog stays open with an error. "50" is
        // accepted next.
        input.setText("x"); tapText(typed, "保存")
        assertTrue(ShadowDialog.getLatestDialog().isShowing && input.error != null)
        input.setText("50"); tapText(typed, "保存")
        assertEquals("50分钟", text(R.id.tvFocus, s))
        tap(s, R.id.btnDue)
        // Next year keeps the chosen date in the future. updateDate month 2 is March because
        // Calendar months start at 0, so the button shows "3月15日".
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 2, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("3月15日", text(R.id.btnDue, s))
        tapText(s, "按周")
        // Weekly repeat starts at 1, and plus, plus, minus gives 2 weeks.
        tap(s, R.id.btnEveryPlus); tap(s, R.id.btnEveryPlus); tap(s, R.id.btnEveryMinus)
        assertEquals("2 周", text(R.id.tvEvery, s))
        tap(s, R.id.btnSave)
        assertTrue(!sheet.isShowing)
        // Midnight of the chosen date in the default time zone: clear() zeroes every field before
        // the date is set.
        val due = Calendar.getInstance().apply { clear(); set(year, 2, 15) }.timeInMillis
        val saved = Store.tasks().single()
        // Compares the whole record, reusing the generated id and createdAt, so any difference
        // shows up in the edited fields.
        assertEquals(Task(saved.id, "读论文", "第三章", work, 2, 50, 0, due, false, 0, saved.createdAt, 0, 2, 2, 0, 0), saved)
        // Shows every due date, since the saved task is due next year and the time filter still
        // stands on "今天".
        chip(1, "全部")
        fun edit(): View { row(saved.id).performClick(); idle(); return ShadowDialog.getLatestDialog().window!!.decorView }
        // Clearing the due date and picking no repeat should give due 0, repeat type 0 and an
        // interval reset to 1.
        edit().let { tap(it, R.id.btnClearDue); tapText(it, "不重复"); tap(it, R.id.btnSave) }
        assertEquals(Triple(0L, 0, 1), task(saved.id)!!.let { Triple(it.due, it.repeatType, it.repeatEvery) })
        // "任意时间" maps to repeat type 4.
        edit().let { tapText(it, "任意时间"); tap(it, R.id.btnSave) }
        assertEquals(4, task(saved.id)!!.repeatType)
        edit()
        val editor = ShadowDialog.getLatestDialog()
        tap(editor.window!!.decorView, R.id.btnDelete)
        // Delete asks first. Choosing "取消" leaves the sheet open and the task stored.
        tapText(dialogRoot().findViewById(R.id.actionsList), "取消")
        assertTrue(editor.isShowing && task(saved.id) != null)
        tap(editor.window!!.decorView, R.id.btnDelete)
        // Confirming deletes the task and closes the sheet, and the list empties.
        tapText(dialogRoot().findViewById(R.id.actionsList), "删除")
        assertTrue(!editor.isShowing && Store.tasks().isEmpty())
        assertEquals(emptyList<Long>(), shown())
    }

    @Test
    fun checkingARowTogglesDoneWithTheManualNoteAndCheckingARecordUndoesIt() {
        // Task with the note "草稿", so the test can see the completion marker added and then
        // removed.
        val report = Store.addTask("写报告", "草稿", 0, 1, 25, today, 0, 1)
        val book = add("读书")
        val now = System.currentTimeMillis()
        // Book gets a completion record and is then marked done manually.
        val record = Store.addCompletionRecord(book, "", now - 60_000, now, 60)
        Store.setTaskDone(book, true, markManual = true)
        openTasks()
        // Checking the row marks it done and appends a line "手动完成" to the existing note. Checking
        // again restores both.
        row(report).findViewById<View>(R.id.checkWrap).performClick(); idle()
        assertEquals("草稿\n手动完成", task(report)!!.note)
        assertEquals(View.VISIBLE, row(report).findViewById<View>(R.id.checkMark).visibility)
        row(report).findViewById<View>(R.id.checkWrap).performClick(); idle()
        assertEquals(false to "草稿", task(report)!!.let { it.done to it.note })
        chip(4, "已完成")
        // The done view lists the record row, not book itself.
        assertEquals(listOf(record), shown())
        // Unchecking the record deletes it and reopens book with doneAt 0 and an empty note, so
        // the done count falls to 0.
        row(record).findViewById<View>(R.id.checkWrap).performClick(); idle()
        assertNull(task(record))
        assertEquals(Triple(false, 0L, ""), task(book)!!.let { Triple(it.done, it.doneAt, it.note) })
        assertEquals("已完成0项", text(R.id.tvCount))
    }

    @Test
    fun seriesRollAtStartAndOnTheMinuteTimerShowsTheNextInstance() {
        // Daily series three days overdue.
        val run = add("晨跑", due = Dates.addDays(today, -3), repeat = 1)
        openTasks()
        // Opening the tab yields a single new instance due today, not one per missed day.
        val next = Store.tasks().single { it.originId == run }
        assertEquals(today to false, next.due to next.done)
        // The root is closed with the note "自动完成".
        assertEquals(true to "自动完成", task(run)!!.let { it.done to it.note })
        assertEquals(listOf(next.id), shown())
        // Weekly series added after launch, so only the next timed roll can reach it.
        val swim = add("游泳", due = Dates.addDays(today, -7), repeat = 2)
        // Moves the main-looper clock a minute, so the per-minute timer fires. drainRoll then
        // waits for its worker and runs what it posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        drainRoll()
        val swimNext = Store.tasks().single { it.originId == swim }
        assertEquals(today, swimNext.due)
        assertEquals(setOf(next.id, swimNext.id), shown().toSet())
    }

    @Test
    fun timeFilterPlacesDoneTasksByCompletionAndOpenOnesByDue() {
        // One task each: overdue, today, tomorrow, undated and 40 days out. "已交" is due tomorrow
        // but completed now.
        val late = add("逾期", due = Dates.addDays(today, -1))
        val now = add("今日")
        val tomorrow = add("明日", due = Dates.addDays(today, 1))
        val anytime = add("随时做", due = 0)
        val far = add("远期", due = Dates.addDays(today, 40))
        val done = add("已交", due = Dates.addDays(today, 1))
        Store.setTaskDone(done, true)
        openTasks()
        fun at(label: String): Set<Long> { chip(1, label); return shown().toSet() }
        // "今天" holds the overdue and today tasks plus the done one. A done task is placed by its
        // completion time, not by its due date of tomorrow.
        assertEquals(setOf(late, now, done), at("今天"))
        // Only the open task due tomorrow; the done one is not counted there.
        assertEquals(setOf(tomorrow), at("明天"))
        assertEquals(setOf(anytime), at("随时"))
        // Week and month both hold today's tasks and leave out undated ones. The task 40 days out
        // falls outside either span.
        for (span in listOf("本周", "本月")) at(span).let { assertTrue(it.containsAll(listOf(now, done)) && anytime !in it && far !in it) }
        assertEquals(6, at("全部").size)
    }

    @Test
    fun aSeriesShowsItsLatestOpenRowElseItsLatestRecordAndTheDoneViewListsEachRecord() {
        Prefs.saveUiFilter(0, 0, -1, -1, -1)
        val now = System.currentTimeMillis()
        // Weekly series due a week ago.
        val x = add("周报", due = Dates.addDays(today, -7), repeat = 2)
        // Rolls directly, without the UI, to create instance x1.
        Store.rollRepeatingTasks()
        val x1 = Store.tasks().single { it.originId == x }.id
        // Reopens root x after the roll closed it, so the series has two open rows.
        Store.setTaskDone(x, false)
        // Record attached to instance x1.
        val xRec = Store.addCompletionRecord(x1, "", now - 60_000, now, 60)
        val y = add("周会", repeat = 2)
        // Two records for y, the second ending later; y itself is then closed.
        val y1 = Store.addCompletionRecord(y, "", now - 10_800_000, now - 7_200_000, 60)
        val y2 = Store.addCompletionRecord(y, "", now - 7_200_000, now - 3_600_000, 60)
        Store.setTaskDone(y, true)
        openTasks()
        // Default view: x shows its latest open row x1 rather than the reopened root. y has no
        // open row, so it shows its later-ending record y2.
        assertEquals(setOf(x1, y2), shown().toSet())
        chip(4, "已完成")
        // The done view lists every record, one row each, and no series root.
        assertEquals(setOf(xRec, y1, y2), shown().toSet())
    }
}
