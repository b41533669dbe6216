/*
 * Tests Store's repeating-task rules directly, without UI. A series is a root plus rows whose
 * originId is the root. rollRepeatingTasks auto-closes overdue open rows with a note, adds the
 * next instance and returns how many rows it rolled. series() rolls twice, re-dating the first
 * instance to yesterday in between, which gives a root, a closed instance and an open one due
 * today.
 */
package com.dortelin.app

import com.dortelin.app.data.Store
import com.dortelin.app.util.Dates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Store's series rules: roll, repair, prune, delete, move/re-time, undo, start target, copy exclusion. */
class StoreSeriesTest : AppTest() {
    private val today get() = Dates.todayStart()
    private val now get() = System.currentTimeMillis()
    private fun day(n: Int) = Dates.addDays(today, n)
    private fun add(due: Long, repeat: Int = 1, every: Int = 1, project: Long = 0) =
        Store.addTask("t$due", "", project, 1, 25, due, repeat, every)
    private fun t(id: Long) = Store.task(id)!!
    /**
     * Fails unless the series has exactly one open row.
     */
    private fun open(root: Long) = Store.tasks().single { it.originId == root && !it.done }

    /** A daily series rolled twice: root and first instance auto-closed, second instance open today. */
    private fun series(project: Long = 0): List<Long> {
        val r = add(day(-2), project = project)
        Store.rollRepeatingTasks()
        val i1 = open(r)
        Store.updateTask(i1.copy(due = day(-1)))
        Store.rollRepeatingTasks()
        return listOf(r, i1.id, open(r).id)
    }

    @Test
    fun rollCatchesUpInDayWeekAndMonthStepsAndStartsADuelessSeriesToday() {
        val daily = add(day(-5), every = 2)
        val weekly = add(day(-14), repeat = 2)
        val monthly = add(day(-1), repeat = 3)
        val dueless = add(0)
        val current = add(today)
        // Four tasks roll: the three overdue repeating ones and the dueless one. The task due
        // today stays as it is.
        assertEquals(4, Store.rollRepeatingTasks())
        // Every 2 days from day −5 steps to −3, −1 and then +1, so the next due date is tomorrow.
        // Weekly from −14 lands on today, and monthly moves one month past yesterday.
        assertEquals(day(1), open(daily).due)
        assertEquals(today, open(weekly).due)
        assertEquals(Dates.addMonths(day(-1), 1), open(monthly).due)
        assertEquals(today, open(dueless).due)
        assertTrue(Store.tasks().none { it.originId == current } && !t(current).done)
        assertEquals(true to "自动完成", t(daily).let { it.done to it.note })
        val inst = open(weekly)
        Store.updateTask(inst.copy(note = "带毛巾", due = day(-1)))
        assertEquals(1, Store.rollRepeatingTasks())
        // An existing note keeps its text, with the auto note added on a new line. The instance
        // was due on day −1, so the next one is due on day 6.
        assertEquals("带毛巾\n自动完成", t(inst.id).note)
        assertEquals(day(6), open(weekly).due)
        assertEquals(0, Store.rollRepeatingTasks())
    }

    @Test
    fun aSeriesWhoseLatestRowStoppedRepeatingIsRepairedInsteadOfRolled() {
        val (r, i1, i2) = series()
        // Here the latest row stops repeating while the root repeats again, and the earlier rows
        // are reopened. The roll then rolls nothing, turns off the root's repeat and re-closes i1
        // with a second note.
        Store.updateTask(t(i2).copy(repeatType = 0))
        Store.setTaskDone(i2, true)
        Store.updateTask(t(r).copy(repeatType = 1))
        Store.setTaskDone(i2, false)
        Store.setTaskDone(i1, false)
        assertEquals(0, Store.rollRepeatingTasks())
        assertEquals(0, t(r).repeatType)
        assertEquals(true to "自动完成\n自动完成", t(i1).let { it.done to it.note })
        assertFalse(t(i2).done)
    }

    @Test
    fun deletingAnyRowRemovesTheSeriesAndPruneRemovesRowsWhoseOriginIsGone() {
        val (r, i1, i2) = series()
        val rec = Store.addCompletionRecord(i2, "", now - 60_000, now, 60)
        Store.addSession(i1, 0, now - 60_000, now, 60, true)
        val other = add(0, repeat = 0)
        Store.addSession(other, 0, now - 60_000, now, 60, true)
        // Deleting any member, here a record, removes the whole series and returns its ids.
        // Deleting an id that is already gone returns an empty set.
        assertEquals(setOf(r, i1, i2, rec), Store.deleteTask(rec))
        assertEquals(listOf(other), Store.tasks().map { it.id })
        assertEquals(setOf(other), Store.lastSessions().keys)
        assertEquals(emptySet<Long>(), Store.deleteTask(r))

        val old = Store.addProject("旧", 1)
        val s = series(Store.addProject("新", 2)).last()
        val moved = Store.addCompletionRecord(s, "", now - 60_000, now, 60)
        val child = Store.addCompletionRecord(moved, "", now - 60_000, now, 60)
        Store.updateTask(t(moved).copy(projectId = old))
        Store.updateTask(t(child).copy(projectId = old))
        Store.addSession(child, 0, now - 60_000, now, 60, true)
        // After the series' project is deleted, the moved record and its child remain until the
        // next roll prunes them, since their origin is gone.
        Store.deleteProject(t(s).projectId)
        assertTrue(Store.task(moved) != null && Store.lastSessions().containsKey(child))
        Store.rollRepeatingTasks()
        assertEquals(listOf(other), Store.tasks().map { it.id })
        assertEquals(setOf(other), Store.lastSessions().keys)
    }

    @Test
    fun movingAnyRowMovesTheSeriesARecordMovesAloneAndARepeatChangeSkipsClosedRows() {
        val p = Store.addProject("P", 1)
        val q = Store.addProject("Q", 2)
        val (r, i1, i2) = series(p)
        val rec = Store.addCompletionRecord(i2, "", now - 60_000, now, 60)
        val ids = listOf(r, i1, i2, rec)
        Store.updateTask(t(i1).copy(projectId = q))
        Store.updateTask(t(rec).copy(projectId = p))
        // Moving an instance moves the whole series, but moving a completion record moves only
        // that record.
        assertEquals(listOf(q, q, q, p), ids.map { t(it).projectId })
        Store.updateTask(t(i2).copy(repeatType = 2, repeatEvery = 3))
        // The repeat change reaches the root and the open row. The auto-closed instance keeps 1/1,
        // and the record stays at 0/1.
        assertEquals(listOf(2 to 3, 1 to 1, 2 to 3, 0 to 1), ids.map { t(it).repeatType to t(it).repeatEvery })
    }

    @Test
    fun startTargetPicksTheLatestOpenRowElseTheRootAndUndoReopensTheSource() {
        val (r, i1, i2) = series()
        Store.setTaskDone(r, false)
        // The start target is the series' latest open row, or the root when no row is open. An
        // unknown id gives null.
        assertEquals(i2, Store.startTargetFor(i1)!!.id)
        Store.setTaskDone(r, true)
        Store.setTaskDone(i2, true, markManual = true)
        assertEquals(r, Store.startTargetFor(i2)!!.id)
        assertNull(Store.startTargetFor(-5))
        val rec = Store.addCompletionRecord(i2, "", now - 60_000, now, 60)
        Store.undoCompletion(i1)
        assertTrue(t(i1).done)
        // Undo leaves an auto-closed instance done. Undo on a record deletes it and reopens its
        // source, clearing doneAt and note.
        Store.undoCompletion(rec)
        assertNull(Store.task(rec))
        assertEquals(Triple(false, 0L, ""), t(i2).let { Triple(it.done, it.doneAt, it.note) })
    }

    @Test
    fun aDoneOneOffMatchingAnotherTasksSessionIsLeftOutOfProjectCounts() {
        val p = Store.addProject("P", 1)
        val a = add(0, repeat = 0, project = p)
        val d = add(0, repeat = 0, project = p)
        Store.setTaskDone(d, true)
        Store.addSession(d, 0, t(d).createdAt, t(d).doneAt, 60, true)
        val start = now - 1_500_000
        val end = now
        Store.addSession(a, 0, start, end, 1500, true)
        val copy = Store.addCompletionRecord(0, "", start, end, 1500)
        Store.updateTask(t(copy).copy(projectId = p))
        // The record copy that matches a's session is left out of the project counts, leaving a
        // open and d done.
        assertEquals(1 to 1, Store.project(p)!!.let { it.openTasks to it.doneTasks })
        assertEquals(setOf(a, d), Store.projectTasks(p).map { it.id }.toSet())
    }
}
