/*
 * Runs the Projects tab end to end against the real Store: data is seeded with Store calls, the
 * tab is opened, and text is read back from the project cards, a card's expanded task list and the
 * dialogs the tab opens. Helpers lay the list out so its cards are bound, find a card by title and
 * tap rows of the latest action sheet by label. Each action is checked both in the shown text and
 * in Store, so a change to wording or to persistence fails here.
 */
package com.dortelin.app

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dortelin.app.data.Store
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.ui.focus.FocusFragment
import com.dortelin.app.ui.projects.ProjectSheet
import com.dortelin.app.ui.tasks.TaskSheet
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Jobs 14 (Projects tab) and 15 (project editor and row actions). */
class ProjectsTest : AppTest() {

    private lateinit var activity: MainActivity

    private fun open(): View {
        activity = launch().get()
        activity.tab(MainActivity.TAB_PROJECTS)
        // The Projects fragment is found by its tag "tab2", so every test here depends on that
        // tag.
        return activity.supportFragmentManager.findFragmentByTag("tab2")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The project card titled [name], laid out. */
    private fun card(root: View, name: String): View {
        val list = root.findViewById<RecyclerView>(R.id.recycler)
        // RecyclerView only creates children after measure and layout. 720×4000 is tall enough to
        // bind every card these tests add, and calling card() again after a data change re-lays
        // out to pick up rebound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.text(R.id.tvName) == name }
    }


    /**
     * These are the rows of the expanded task list in display order. The list includes the
     * completed-records toggle, which is a bare TextView rather than a task row.
     */
    private fun taskRows(card: View): List<View> = card.findViewById<ViewGroup>(R.id.taskList).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /**
     * Returns the most recently shown dialog and fails if it was already dismissed, so each step
     * is checked against a dialog that is still up.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /** Taps the row labelled [label] of the shown action sheet. */
    private fun pick(label: String) {
        val list = sheet().findViewById<LinearLayout>(R.id.actionsList)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == label }.performClick()
        idle()
    }

    @Test
    fun summaryArchivedToggleExpandedTasksWithStatsAndDoneRows() {
        val a = Store.addProject("写作", Palette.colorAt(2))
        val b = Store.addProject("旧项目", Palette.colorAt(3))
        Store.updateProject(b, "旧项目", Palette.colorAt(3), archived = true)
        val t1 = Store.addTask("初稿", "", a, 1, 30, 0L, 0, 1)
        Store.addTask("校对", "", a, 1, 25, 0L, 0, 1)
        // The session ends an hour ago and lasts 1500 s, so the card reports one pomodoro of 25
        // minutes.
        val end = System.currentTimeMillis() - 3_600_000
        Store.addSession(t1, a, end - 1_500_000, end, 1500, true)
        Store.addCompletionRecord(t1, "第一章", end - 1_500_000, end, 1500)
        val root = open()

        // Only the non-archived project and its two tasks are counted, and showing archived cards
        // does not change this summary.
        assertEquals("1个项目 · 2个任务", root.text(R.id.tvSummary))
        assertEquals("2个任务 · 1个番茄 · 25分钟", card(root, "写作").text(R.id.tvMeta))
        assertEquals("已归档（1）", root.text(R.id.btnArchived))
        tap(root, R.id.btnArchived)
        assertEquals("收起已归档", root.text(R.id.btnArchived))
        assertNotNull(card(root, "旧项目"))
        assertEquals("1个项目 · 2个任务", root.text(R.id.tvSummary))

        card(root, "写作").findViewById<View>(R.id.projectHeader).performClick()
        idle()
        var rows = taskRows(card(root, "写作"))
        assertEquals(listOf("校对", "初稿", "查看已完成（1）"), rows.map { (it.findViewById<TextView>(R.id.tvTaskTitle) ?: it as TextView).text.toString() })
        // For 初稿 the meta reads: planned 30 minutes, last session end as month-day·hour-minute,
        // one completion and 1500 s shown as 25 minutes. 校对 has no history, so it shows only its
        // planned 25 minutes.
        assertEquals("30分钟 · 上次 ${Dates.md(end)}·${Dates.hm(end)} · 完成1次 25分钟", rows[1].text(R.id.tvTaskMeta))
        assertEquals("25分钟", rows[0].text(R.id.tvTaskMeta))

        rows[2].performClick()
        idle()
        rows = taskRows(card(root, "写作"))
        assertEquals("收起已完成（1）", (rows[2] as TextView).text.toString())
        assertEquals("初稿 · 第一章", rows[3].text(R.id.tvTaskTitle))
        // After expanding, a completed record appears as "task · note" and has no play button.
        assertEquals(View.GONE, rows[3].findViewById<View>(R.id.btnTaskPlay).visibility)
        rows[2].performClick()
        idle()
        assertEquals(3, taskRows(card(root, "写作")).size)
    }

    @Test
    fun playOnAProjectTaskStartsFocusAndTappingTheRowEditsIt() {
        val a = Store.addProject("写作", Palette.colorAt(2))
        val t = Store.addTask("初稿", "", a, 1, 40, 0L, 0, 1)
        val root = open()
        card(root, "写作").findViewById<View>(R.id.projectHeader).performClick()
        idle()

        taskRows(card(root, "写作"))[0].performClick()
        idle()
        // Tapping a task row opens TaskSheet for that task. Saving writes to Store, and the card
        // row rebinds with the new title.
        val edit = sheet() as TaskSheet
        edit.findViewById<EditText>(R.id.etTitle).setText("二稿")
        tap(edit.window!!.decorView, R.id.btnSave)
        assertFalse(edit.isShowing)
        assertEquals("二稿", Store.task(t)!!.title)
        val row = taskRows(card(root, "写作"))[0]
        assertEquals("二稿", row.text(R.id.tvTaskTitle))

        tap(row, R.id.btnTaskPlay)
        assertTrue(TimerCore.running)
        assertEquals(t, TimerCore.taskId)
        // The timer length comes from the task's plan: 40 × 60 000 = 2 400 000 ms.
        assertEquals(40 * 60_000L, TimerCore.totalMs)
        // Play switches the visible tab to Focus, which shows the task's title.
        val focus = activity.supportFragmentManager.fragments.single { it.isVisible } as FocusFragment
        assertEquals("二稿", focus.requireView().text(R.id.tvTask))
    }

    @Test
    fun projectSheetRequiresANameThenSavesColourPinSortAndTypeAndDeletesAfterConfirming() {
        val root = open()
        tap(root, R.id.btnAdd)
        val add = sheet() as ProjectSheet
        // Saving with an empty name keeps the sheet open, sets the field error and stores nothing.
        tap(add.window!!.decorView, R.id.btnSave)
        assertTrue(add.isShowing)
        assertEquals("请输入项目名称", add.findViewById<EditText>(R.id.etName).error)
        assertTrue(Store.projects().isEmpty())

        add.findViewById<EditText>(R.id.etName).setText("健身")
        ((add.findViewById<ViewGroup>(R.id.colorRow).getChildAt(1) as ViewGroup).getChildAt(2)).performClick()
        add.findViewById<SwitchCompat>(R.id.swPinned).performClick()
        add.findViewById<EditText>(R.id.etSortIndex).setText("5")
        add.findViewById<ViewGroup>(R.id.typeRow).getChildAt(2).performClick() // 无, 工作, 学习
        tap(add.window!!.decorView, R.id.btnSave)
        assertFalse(add.isShowing)
        val p = Store.projects().single()
        assertEquals(listOf("健身", Palette.colors[12], 5, "学习"), listOf(p.name, p.color, p.sortIndex, p.type))
        // Switching pin on stores a non-zero pin time. Switching it off in the edit below stores
        // 0.
        assertTrue(p.pinnedAt > 0)
        assertNotNull(card(root, "健身"))

        card(root, "健身").findViewById<View>(R.id.btnMore).performClick()
        idle()
        pick("编辑")
        val edit = sheet() as ProjectSheet
        assertEquals("5", edit.findViewById<EditText>(R.id.etSortIndex).text.toString())
        edit.findViewById<EditText>(R.id.etName).setText("跑步")
        edit.findViewById<SwitchCompat>(R.id.swPinned).performClick()
        edit.findViewById<ViewGroup>(R.id.typeRow).getChildAt(2).performClick() // tapping the selected type clears it
        tap(edit.window!!.decorView, R.id.btnSave)
        val q = Store.project(p.id)!!
        assertEquals(listOf("跑步", Palette.colors[12], 0L, ""), listOf(q.name, q.color, q.pinnedAt, q.type))

        card(root, "跑步").findViewById<View>(R.id.btnMore).performClick()
        idle()
        pick("编辑")
        val del = sheet() as ProjectSheet
        // Delete asks for confirmation first. The negative button keeps the project and leaves the
        // sheet open, so the second delete tap goes through the same sheet.
        tap(del.window!!.decorView, R.id.btnDelete)
        val confirm = sheet() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertNotNull(Store.project(p.id))
        tap(del.window!!.decorView, R.id.btnDelete)
        (sheet() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(Store.project(p.id))
        assertFalse(del.isShowing)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun rowActionsAddATaskInTheProjectArchiveUnarchiveAndDeleteAfterConfirming() {
        val a = Store.addProject("写作", Palette.colorAt(2))
        Store.addProject("阅读", Palette.colorAt(4))
        val root = open()
        fun more(name: String) { card(root, name).findViewById<View>(R.id.btnMore).performClick(); idle() }

        more("写作")
        pick("添加任务")
        val task = sheet() as TaskSheet
        task.findViewById<EditText>(R.id.etTitle).setText("大纲")
        tap(task.window!!.decorView, R.id.btnSave)
        assertEquals(listOf("大纲"), Store.tasks(a).map { it.title })
        // The summary counts tasks across non-archived projects: two projects and the one new
        // task.
        assertEquals("2个项目 · 1个任务", root.text(R.id.tvSummary))

        more("写作")
        pick("归档")
        assertTrue(Store.project(a)!!.archived)
        // Archiving drops the project and its task from the summary. The archived list must be
        // expanded before that card and its 取消归档 action can be reached.
        assertEquals("1个项目 · 0个任务", root.text(R.id.tvSummary))
        tap(root, R.id.btnArchived)
        more("写作")
        pick("取消归档")
        assertFalse(Store.project(a)!!.archived)

        more("写作")
        pick("删除")
        // Deleting from the row menu reuses the action sheet with a warning message and 删除/取消
        // rows, not an AlertDialog.
        assertEquals("确定删除项目「写作」吗？其中的任务和专注记录将一并删除，且无法恢复。", sheet().findViewById<TextView>(R.id.actionsMessage).text)
        pick("取消")
        assertNotNull(Store.project(a))
        more("写作")
        pick("删除")
        // The first 删除 opens the confirming sheet and the second confirms, which deletes the
        // project's tasks with it.
        pick("删除")
        assertNull(Store.project(a))
        assertTrue(Store.tasks(a).isEmpty())
        assertEquals("1个项目 · 0个任务", root.text(R.id.tvSummary))
    }
}
