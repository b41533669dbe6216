/*
 * Store is a process-wide data layer over one SQLite database holding projects, tasks and focus
 * sessions, and it serves both the lists screens show and the statistics built from sessions. init
 * must run first; after that every method reaches the database through the db getter. Repeating
 * tasks form series: a root row with origin_id 0, plus instance rows and completion-record rows
 * that point back to it through origin_id. Most queries fold a series back to its root with a
 * recursive CTE. A session counts toward its task's project when that task row exists, and toward
 * its own project_id otherwise. rollRepeatingTasks prunes and repairs series before it creates new
 * instances, and earliestCache memoizes the oldest session start until a method that adds or
 * removes sessions resets it.
 */
package com.dortelin.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dortelin.app.R
import com.dortelin.app.model.DayPoint
import com.dortelin.app.model.Project
import com.dortelin.app.model.ProjectCompletion
import com.dortelin.app.model.ProjectSlice
import com.dortelin.app.model.ProjectTaskStat
import com.dortelin.app.model.Repeat
import com.dortelin.app.model.SessionSpan
import com.dortelin.app.model.Task
import com.dortelin.app.model.TodayStat
import com.dortelin.app.model.Totals
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Palette
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max

/**
 * A singleton with lateinit state: calling any member before init throws
 * UninitializedPropertyAccessException when appCtx or helper is first read.
 */
object Store {
    /**
     * Project id 0 is the default project_id for tasks and sessions. deleteProject refuses to
     * delete it, and the version-8 upgrade moves rows of project 1 onto it.
     */
    const val INBOX_ID = 0L
    /**
     * typeSlices uses this as the label for sessions whose project has a blank type or no project
     * row at all.
     */
    const val UNSET_TYPE = "未设置"

    private const val DB_NAME = "dortelin.db"
    /**
     * Raising this makes Helper.onUpgrade run every step whose threshold is above the stored
     * version. exportJson also writes it.
     */
    private const val DB_VERSION = 11

    /**
     * autoFinishSeries and repairSeriesRepeat append this line to the note of any row they close
     * without user action.
     */
    private const val AUTO_DONE_NOTE = "自动完成"

    /**
     * -1 means not yet computed. Any value of 0 or more is the memoized MIN(start_at), and 0 means
     * there are no sessions.
     */
    private var earliestCache = -1L
    private fun invalidateEarliest() { earliestCache = -1L }
    /**
     * setTaskDone adds this when markManual is set and removes it on reopen. undoCompletion also
     * strips it from the source.
     */
    private const val MANUAL_DONE_NOTE = "手动完成"

    private lateinit var appCtx: Context
    private lateinit var helper: Helper
    /**
     * Calls writableDatabase on every access. SQLiteOpenHelper keeps the opened database, and the
     * first access runs onCreate or onUpgrade.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    fun init(context: Context) {
        // Keeps the application context rather than the passed one, so the singleton never holds
        // on to an Activity.
        appCtx = context.applicationContext
        helper = Helper(appCtx)
    }

    /**
     * Each row is built from correlated subqueries. open_tasks counts root rows (origin_id 0) that
     * are undone, plus repeating roots (types 1–3) even when done. done_tasks counts done one-off
     * roots. Both skip completion copies. focus_sec and pomos attribute a session through its
     * task's project when the task row exists, else through the session's own project_id.
     * includeArchived is inlined as a 0/1 literal, so when it is true the WHERE clause passes
     * every row.
     */
    fun projects(includeArchived: Boolean = false): List<Project> {
        // Sort order: unarchived projects first, then pinned projects by most recent pin time,
        // then sort_index, then sort (creation seconds), and _id as a stable tiebreak.
        val sql = """
            SELECT p._id, p.name, p.color, p.archived, p.sort, p.sort_index, p.pinned_at,
              (SELECT COUNT(*) FROM tasks t
                WHERE t.project_id = p._id AND t.origin_id = 0
                  AND (t.done = 0 OR t.repeat_type IN (1, 2, 3))
                  AND t.deleted = 0 AND $completionCopyExclusion) AS open_tasks,
              (SELECT COUNT(*) FROM tasks t
                WHERE t.project_id = p._id AND t.origin_id = 0 AND t.done = 1
                  AND t.repeat_type = 0
                  AND t.deleted = 0 AND $completionCopyExclusion) AS done_tasks,
              (SELECT IFNULL(SUM(s.seconds), 0) FROM sessions s
                 LEFT JOIN tasks st ON st._id = s.task_id
                WHERE (CASE WHEN st._id IS NOT NULL THEN st.project_id ELSE s.project_id END) = p._id
              ) AS focus_sec,
              (SELECT COUNT(*) FROM sessions s
                 LEFT JOIN tasks st ON st._id = s.task_id
                WHERE (CASE WHEN st._id IS NOT NULL THEN st.project_id ELSE s.project_id END) = p._id
                  AND s.completed = 1
              ) AS pomos,
              p.type
            FROM projects p
            WHERE p.archived = 0 OR ${if (includeArchived) 1 else 0} = 1
            ORDER BY p.archived ASC,
              CASE WHEN p.pinned_at > 0 THEN 1 ELSE 0 END DESC,
              CASE WHEN p.pinned_at > 0 THEN p.pinned_at ELSE 0 END DESC,
              p.sort_index ASC, p.sort ASC, p._id ASC
        """.trimIndent()
        val list = ArrayList<Project>()
        // Columns are read by position 0..11, so any change to the SELECT list has to be mirrored
        // here.
        db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                list.add(
                    Project(
                        id = c.getLong(0),
                        name = c.getString(1),
                        color = c.getInt(2),
                        archived = c.getInt(3) == 1,
                        sort = c.getInt(4),
                        sortIndex = c.getInt(5),
                        pinnedAt = c.getLong(6),
                        openTasks = c.getInt(7),
                        doneTasks = c.getInt(8),
                        focusSeconds = c.getInt(9),
                        pomodoros = c.getInt(10),
                        type = c.getString(11) ?: "",
                    )
                )
            }
        }
        return list
    }

    /**
     * Runs the full listing query, archived included, and searches it in memory. The cost equals
     * listing every project, and the result is null when no row has that id.
     */
    fun project(id: Long): Project? = projects(includeArchived = true).find { it.id == id }

    /**
     * Returns the start of the oldest session in epoch milliseconds, or 0 when there are none. The
     * result, 0 included, is cached until addSession, deleteTask, deleteProject,
     * pruneDanglingInstances, purgeOrphanSessions or clearAll resets it.
     */
    fun earliestSessionAt(): Long {
        val cached = earliestCache
        if (cached >= 0L) return cached
        db.rawQuery("SELECT IFNULL(MIN(start_at), 0) FROM sessions", null).use { c ->
            val result = if (c.moveToFirst()) c.getLong(0) else 0L
            earliestCache = result
            return result
        }
    }

    /**
     * sort receives the creation time in seconds, so projects with equal sort_index list in
     * creation order. pinned_at stores the pin moment, and a later pin sorts first. Returns the
     * row id, or -1 if the insert fails.
     */
    fun addProject(
        name: String,
        color: Int,
        sortIndex: Int = 0,
        pinned: Boolean = false,
        type: String = "",
    ): Long {
        val now = System.currentTimeMillis()
        val v = ContentValues().apply {
            put("name", name); put("color", color); put("archived", 0)
            put("sort", now / 1000)
            put("sort_index", sortIndex)
            put("pinned_at", if (pinned) now else 0L)
            put("type", type)
            put("created_at", now)
        }
        return db.insert("projects", null, v)
    }

    /**
     * pinnedAt is stored only when pinned is true, so a caller keeps a project's place among pins
     * by passing its existing pin time back; unpinning stores 0. sort and created_at are never
     * touched here.
     */
    fun updateProject(
        id: Long,
        name: String,
        color: Int,
        archived: Boolean,
        sortIndex: Int = 0,
        pinned: Boolean = false,
        pinnedAt: Long = 0L,
        type: String = "",
    ) {
        val v = ContentValues().apply {
            put("name", name); put("color", color); put("archived", if (archived) 1 else 0)
            put("sort_index", sortIndex)
            put("pinned_at", if (pinned) pinnedAt else 0L)
            put("type", type)
        }
        db.update("projects", v, "_id = ?", arrayOf(id.toString()))
    }

    /**
     * Sessions are deleted first, matched either directly by project or through any task in the
     * project. Once the tasks are gone, that task subquery would match nothing. Tasks are removed
     * outright, whatever their deleted flag.
     */
    fun deleteProject(id: Long) {
        if (id == INBOX_ID) return
        db.execSQL(
            "DELETE FROM sessions WHERE project_id = ? OR task_id IN (SELECT _id FROM tasks WHERE project_id = ?)",
            arrayOf(id, id)
        )
        db.delete("tasks", "project_id = ?", arrayOf(id.toString()))
        db.delete("projects", "_id = ?", arrayOf(id.toString()))
        invalidateEarliest()
    }

    /**
     * Shared select list. Cursor.toTask reads positions 0..16 in exactly this order, and
     * projectTaskRows appends its own columns at 17..19.
     */
    private const val taskColumns =
        "_id, title, note, project_id, priority, focus_min, done_pomodoros, due, done, " +
            "done_at, created_at, sort, repeat_type, repeat_every, origin_id, log_seconds, urgency"

    // Skips done one-off rows whose span matches a completed session of another task.
    private const val completionCopyExclusion = """NOT (
  t.done = 1 AND t.repeat_type = 0 AND EXISTS (
    SELECT 1 FROM sessions s
    WHERE s.task_id <> t._id AND s.completed = 1
      AND s.start_at = t.created_at AND s.end_at = t.done_at
  )
)"""

    /**
     * Maps a row by column index to taskColumns order. Every text column is NOT NULL in the
     * schema, so getString yields non-null values here.
     */
    private fun Cursor.toTask() = Task(
        id = getLong(0), title = getString(1), note = getString(2),
        projectId = getLong(3), priority = getInt(4), focusMinutes = getInt(5),
        donePomodoros = getInt(6), due = getLong(7), done = getInt(8) == 1,
        doneAt = getLong(9), createdAt = getLong(10), sort = getInt(11),
        repeatType = getInt(12), repeatEvery = getInt(13),
        originId = getLong(14), logSeconds = getInt(15),
        urgency = getInt(16),
    )

    /**
     * A projectId of 0 or less applies no project filter, so tasks from every project, Inbox
     * included, come back. Soft-deleted rows are always excluded, and includeDone=false also drops
     * finished rows. The overdue test only applies to one-off tasks whose due falls before the
     * start of today.
     */
    fun tasks(projectId: Long = 0L, includeDone: Boolean = true): List<Task> {
        val todayStart = Dates.todayStart()
        val overdue = "due > 0 AND due < $todayStart AND repeat_type = 0"
        val where = StringBuilder("deleted = 0")
        val args = ArrayList<String>()
        if (projectId > 0) {
            where.append(" AND project_id = ?"); args.add(projectId.toString())
        }
        if (!includeDone) where.append(" AND done = 0")
        // Order: open rows before done rows, and done rows newest completion first. Among open
        // rows, repeat_type 4 comes first, then overdue one-offs, then a higher priority+urgency
        // score. After that, rows with a due date come before those without, earliest due first,
        // then newest id. Example: priority 2 with urgency 1 and priority 1 with urgency 2 both
        // score 3, so the tie falls through to due.
        val sql = "SELECT $taskColumns FROM tasks WHERE $where ORDER BY " +
                "done ASC, " +
                "CASE WHEN done = 1 THEN done_at ELSE 0 END DESC, " +
                "CASE WHEN done = 0 AND repeat_type = 4 THEN 0 ELSE 1 END ASC, " +
                "CASE WHEN done = 0 AND $overdue THEN 0 ELSE 1 END ASC, " +
                "CASE WHEN done = 0 THEN priority + urgency ELSE 0 END DESC, " +
                "CASE WHEN due = 0 THEN 1 ELSE 0 END ASC, due ASC, _id DESC"
        val list = ArrayList<Task>()
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) list.add(c.toTask())
        }
        return list
    }

    /**
     * Returns one row per series root in the project. The series CTE starts at every origin_id 0
     * row and walks origin_id links downward, pairing each descendant with its root. This lets
     * sessions recorded on instances and completion records count toward the root's last
     * completion, focus seconds and completed-session count.
     */
    fun projectTaskRows(projectId: Long): List<ProjectTaskStat> {
        val sql = """
            WITH RECURSIVE series(_id, root) AS (
              SELECT _id, _id FROM tasks WHERE origin_id = 0
              UNION ALL
              SELECT t._id, s.root FROM tasks t JOIN series s ON t.origin_id = s._id
            )
            SELECT $taskColumns,
              COALESCE((
                SELECT MAX(s.end_at) FROM sessions s
                  JOIN series sr ON sr._id = s.task_id
                WHERE sr.root = t._id AND s.completed = 1
              ), 0) AS last_done,
              COALESCE((
                SELECT SUM(s.seconds) FROM sessions s
                  JOIN series sr ON sr._id = s.task_id
                WHERE sr.root = t._id
              ), 0) AS focus_sec,
              COALESCE((
                SELECT COUNT(*) FROM sessions s
                  JOIN series sr ON sr._id = s.task_id
                WHERE sr.root = t._id AND s.completed = 1
              ), 0) AS done_cnt
            FROM tasks t
            WHERE t.project_id = ?
              AND t.origin_id = 0
              AND t.deleted = 0
              AND $completionCopyExclusion
            ORDER BY t.created_at DESC, t._id DESC
        """.trimIndent()
        val list = ArrayList<ProjectTaskStat>()
        db.rawQuery(sql, arrayOf(projectId.toString())).use { c ->
            while (c.moveToNext()) {
                // The cursor holds the 17 task columns followed by last_done at 17, focus_sec at
                // 18 and done_cnt at 19.
                val t = c.toTask()
                val doneCount = c.getInt(19)
                // The last-done time is the later of the newest completed session end and the
                // root's own done_at. Example: done_at 1000 and a session ending at 2500 give
                // 2500. The argument order is task, last done, completed count, focus seconds.
                list.add(
                    ProjectTaskStat(
                        t,
                        max(c.getLong(17), t.doneAt),
                        doneCount,
                        c.getInt(18),
                    )
                )
            }
        }
        return list
    }

    /**
     * Uses the same root-only, non-deleted, copy-excluding filter as projectTaskRows, but without
     * the session aggregates.
     */
    fun projectTasks(projectId: Long): List<Task> {
        val sql = """
            SELECT $taskColumns FROM tasks t
            WHERE t.project_id = ?
              AND t.origin_id = 0
              AND t.deleted = 0
              AND $completionCopyExclusion
            ORDER BY t.created_at DESC, t._id DESC
        """.trimIndent()
        val list = ArrayList<Task>()
        db.rawQuery(sql, arrayOf(projectId.toString())).use { c ->
            while (c.moveToNext()) list.add(c.toTask())
        }
        return list
    }

    /**
     * Lists the project's done rows, newest completion first. A row that some done one-off record
     * points to through origin_id is dropped, so a source shows up only through its records. Root
     * one-offs whose created-to-done span equals a completed session of another task are also
     * dropped, which is the same test as completionCopyExclusion.
     */
    fun projectCompletions(projectId: Long): List<ProjectCompletion> {
        val sql = """
            SELECT t._id, t.title, t.note, t.created_at, t.done_at, t.log_seconds
            FROM tasks t
            WHERE t.project_id = ? AND t.done = 1 AND t.deleted = 0
              AND t._id NOT IN (
                SELECT r.origin_id FROM tasks r
                WHERE r.done = 1 AND r.origin_id > 0 AND r.repeat_type = 0
              )
              AND NOT (
                t.repeat_type = 0 AND t.origin_id = 0 AND EXISTS (
                  SELECT 1 FROM sessions s
                  WHERE s.task_id <> t._id AND s.completed = 1
                    AND s.start_at = t.created_at AND s.end_at = t.done_at
                )
              )
            ORDER BY t.done_at DESC, t._id DESC
        """.trimIndent()
        val list = ArrayList<ProjectCompletion>()
        db.rawQuery(sql, arrayOf(projectId.toString())).use { c ->
            while (c.moveToNext()) {
                list.add(
                    ProjectCompletion(
                        taskId = c.getLong(0),
                        taskTitle = c.getString(1).ifBlank { appCtx.getString(R.string.unlinked_task) },
                        note = c.getString(2),
                        startAt = c.getLong(3),
                        endAt = c.getLong(4),
                        seconds = c.getInt(5),
                    )
                )
            }
        }
        return list
    }

    /**
     * Looks up by id whatever the deleted flag, and returns null when the row does not exist.
     */
    fun task(id: Long): Task? {
        db.rawQuery("SELECT $taskColumns FROM tasks WHERE _id = ?", arrayOf(id.toString())).use { c ->
            return if (c.moveToFirst()) c.toTask() else null
        }
    }

    /**
     * Picks the row a new focus session should attach to. The series id is the task's origin when
     * it has one, else the task itself. The first choice is the open, undeleted row among the root
     * and its direct children with the latest due, then the highest id. Example: root 5 with
     * instance 8 (done) and instance 9 (open) returns 9 when asked for 8. With no open row, the
     * undeleted root is returned, then the task itself.
     */
    fun startTargetFor(taskId: Long): Task? {
        val t = task(taskId) ?: return null
        val seriesId = if (t.originId > 0) t.originId else t.id
        val open = db.rawQuery(
            "SELECT $taskColumns FROM tasks WHERE (_id = ? OR origin_id = ?) AND done = 0 AND deleted = 0 " +
                "ORDER BY due DESC, _id DESC LIMIT 1",
            arrayOf(seriesId.toString(), seriesId.toString()),
        ).use { c -> if (c.moveToFirst()) c.toTask() else null }
        if (open != null) return open
        return db.rawQuery(
            "SELECT $taskColumns FROM tasks WHERE _id = ? AND deleted = 0",
            arrayOf(seriesId.toString()),
        ).use { c -> if (c.moveToFirst()) c.toTask() else null } ?: t
    }

    /**
     * Urgency is clamped to 0..2 and repeatEvery to at least 1, so sorting scores and shiftDue get
     * values they can use. origin_id, log_seconds and deleted take their schema defaults of 0.
     * Returns the id, or -1 if the insert fails.
     */
    fun addTask(
        title: String, note: String, projectId: Long, priority: Int,
        focusMinutes: Int, due: Long, repeatType: Int, repeatEvery: Int,
        urgency: Int = 1,
    ): Long {
        val v = ContentValues().apply {
            put("title", title); put("note", note); put("project_id", projectId)
            put("priority", priority)
            put("urgency", urgency.coerceIn(0, 2))
            put("focus_min", focusMinutes); put("done_pomodoros", 0)
            put("due", due); put("done", 0); put("done_at", 0)
            put("created_at", System.currentTimeMillis()); put("sort", 0)
            put("repeat_type", repeatType); put("repeat_every", repeatEvery.coerceAtLeast(1))
        }
        return db.insert("tasks", null, v)
    }

    fun updateTask(task: Task) {
        // The stored row is read before the overwrite so that project and repeat changes can be
        // detected afterwards. done, done_at, origin_id and log_seconds are not part of the
        // update.
        val previous = task(task.id)
        val v = ContentValues().apply {
            put("title", task.title); put("note", task.note)
            put("project_id", task.projectId); put("priority", task.priority)
            put("urgency", task.urgency.coerceIn(0, 2))
            put("focus_min", task.focusMinutes)
            put("due", task.due)
            put("repeat_type", task.repeatType); put("repeat_every", task.repeatEvery.coerceAtLeast(1))
        }
        db.update("tasks", v, "_id = ?", arrayOf(task.id.toString()))

        // A project change moves the whole series along, unless the edited row is a completion record.
        val moved = previous != null && previous.projectId != task.projectId
        // True when the stored row is a completion record (a done one-off with an origin). Edits
        // to such a row stay on that row alone.
        val isCompletionRecord = previous != null && previous.done &&
            previous.repeatType == Repeat.NONE && previous.originId > 0
        if (moved && !isCompletionRecord) {
            // The UPDATE reaches the root, its direct children and their children, but only rows
            // still in the old project. Rows the user already moved elsewhere keep their project.
            // Example: moving instance 9 (origin 5) from project 2 to 3 moves 5, every row with
            // origin 5, and rows whose origin is one of those.
            val seriesRoot = if (previous!!.originId > 0) previous.originId else previous.id
            db.execSQL(
                "UPDATE tasks SET project_id = ? WHERE project_id = ? AND " +
                    "(_id = ? OR origin_id = ? OR origin_id IN (SELECT _id FROM tasks WHERE origin_id = ?))",
                arrayOf(task.projectId, previous.projectId, seriesRoot, seriesRoot, seriesRoot),
            )
        }

        // A repeat change applies to the series root and its open instances.
        val repeatChanged = previous != null &&
            (previous.repeatType != task.repeatType || previous.repeatEvery != task.repeatEvery)
        // The root is found by walking up through origin links, and every descendant is collected.
        // Only open rows and the root itself, even when done, receive the new repeat settings, so
        // finished instances keep what they were created with.
        if (repeatChanged && !isCompletionRecord) {
            val root = seriesRootId(task.id)
            val ids = seriesIds(root)
            if (ids.isNotEmpty()) {
                // Argument order must match the placeholders: type, interval, one id per ? in the
                // IN list, then the root id. That makes ids.size + 3 entries.
                val args = ArrayList<String>(ids.size + 3)
                args += task.repeatType.toString()
                args += task.repeatEvery.coerceAtLeast(1).toString()
                ids.forEach { args += it.toString() }
                args += root.toString()
                db.execSQL(
                    "UPDATE tasks SET repeat_type = ?, repeat_every = ? " +
                        "WHERE _id IN (${ids.joinToString(",") { "?" }}) AND (done = 0 OR _id = ?)",
                    args.toTypedArray(),
                )
            }
        }
    }

    /**
     * Follows origin_id upward for at most 16 steps. It stops at a row whose origin is 0 or points
     * to a missing row, and returns the starting id if a row on the path is missing. The step cap
     * also ends the walk when origin links form a cycle.
     */
    private fun seriesRootId(id: Long): Long {
        var cur = id
        repeat(16) {
            val t = task(cur) ?: return id
            if (t.originId <= 0 || task(t.originId) == null) return cur
            cur = t.originId
        }
        return cur
    }

    /**
     * Collects the root and all its descendants, deleted rows included. UNION rather than UNION
     * ALL drops ids already seen, so a cycle in origin links still ends.
     */
    private fun seriesIds(rootId: Long): List<Long> {
        val ids = ArrayList<Long>()
        db.rawQuery(
            """
            WITH RECURSIVE series(_id) AS (
              SELECT _id FROM tasks WHERE _id = ?
              UNION
              SELECT t._id FROM tasks t JOIN series s ON t.origin_id = s._id
            )
            SELECT _id FROM series
            """.trimIndent(),
            arrayOf(rootId.toString()),
        ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        return ids
    }

    /**
     * Does nothing when the row is missing or already in the requested state, so done_at is not
     * restamped. With markManual, completing appends MANUAL_DONE_NOTE and reopening removes it. No
     * completion record or session is created.
     */
    fun setTaskDone(id: Long, done: Boolean, markManual: Boolean = false) {
        val t = task(id) ?: return
        if (done == t.done) return
        val now = System.currentTimeMillis()
        db.update("tasks", ContentValues().apply {
            put("done", if (done) 1 else 0)
            put("done_at", if (done) now else 0L)
            if (markManual) {
                put("note", if (done) appendNote(t.note, MANUAL_DONE_NOTE) else stripNote(t.note, MANUAL_DONE_NOTE))
            }
        }, "_id = ?", arrayOf(id.toString()))
    }

    /**
     * Idempotent: if any line already equals the marker after trimming, the note is returned
     * unchanged. Example: "call back\n" becomes "call back" plus a newline plus the marker, and a
     * blank note becomes just the marker.
     */
    private fun appendNote(note: String, line: String): String {
        if (note.lines().any { it.trim() == line }) return note
        return if (note.isNotBlank()) note.trimEnd() + "\n" + line else line
    }

    /**
     * Removes every line that equals the marker after trimming, rejoins the rest with newlines and
     * trims the whole result.
     */
    private fun stripNote(note: String, line: String): String =
        note.lines().filter { it.trim() != line }.joinToString("\n").trim()

    /**
     * Acts only on completion records: done, one-off, with an origin. The source is reopened with
     * done_at cleared and the manual marker stripped, and then the record is deleted. If the
     * source is gone, the record is still deleted. Sessions are left in place.
     */
    fun undoCompletion(recordId: Long) {
        val record = task(recordId) ?: return
        if (!record.done || record.originId <= 0 || record.repeatType != Repeat.NONE) return
        val source = task(record.originId)
        if (source != null) {
            db.update("tasks", ContentValues().apply {
                put("done", 0)
                put("done_at", 0L)
                put("note", stripNote(source.note, MANUAL_DONE_NOTE))
            }, "_id = ?", arrayOf(source.id.toString()))
        }
        db.delete("tasks", "_id = ?", arrayOf(recordId.toString()))
    }

    /**
     * Returns the origin ids of undeleted, done one-off records, meaning the tasks that have at
     * least one completion record.
     */
    fun completedSourceIds(): Set<Long> {
        val ids = HashSet<Long>()
        db.rawQuery(
            "SELECT DISTINCT origin_id FROM tasks WHERE done = 1 AND origin_id > 0 " +
                "AND repeat_type = 0 AND deleted = 0",
            null,
        ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        return ids
    }

    /**
     * Inserts a done one-off row linked to the source by origin_id, copying its title, project,
     * priority, urgency, focus length and due. With no usable source, the row is
     * untitled-labelled, sits in Inbox and has origin 0. created_at takes startAt, or endAt when
     * startAt is 0 or less, so the row's span lines up with the session span that the
     * completion-copy filters compare.
     */
    fun addCompletionRecord(sourceId: Long, note: String, startAt: Long, endAt: Long, seconds: Int): Long {
        val source = if (sourceId > 0) task(sourceId) else null
        val v = ContentValues().apply {
            put("title", source?.title ?: appCtx.getString(R.string.unlinked_task)); put("note", note)
            put("project_id", source?.projectId ?: INBOX_ID); put("priority", source?.priority ?: 1)
            put("urgency", source?.urgency?.coerceIn(0, 2) ?: 1)
            put("focus_min", source?.focusMinutes ?: 25); put("done_pomodoros", 1)
            put("due", source?.due ?: 0L); put("done", 1)
            put("done_at", endAt); put("created_at", startAt.takeIf { it > 0 } ?: endAt)
            put("sort", 0); put("repeat_type", 0); put("repeat_every", 1)
            put("origin_id", source?.id ?: 0L)
            put("log_seconds", seconds)
        }
        return db.insert("tasks", null, v)
    }

    /**
     * addTask cannot set origin_id, so the new open row, with an empty note and copied settings,
     * is linked to rootId by a second update. If that update touches no row, the insert is removed
     * and -1 returned, so no unlinked instance is left behind as a stray root.
     */
    private fun createSeriesInstance(rootId: Long, source: Task, due: Long): Long {
        val id = addTask(
            source.title, "", source.projectId, source.priority, source.focusMinutes,
            due, source.repeatType, source.repeatEvery, source.urgency
        )
        if (id <= 0) return id
        val linked = db.update(
            "tasks",
            ContentValues().apply { put("origin_id", rootId) },
            "_id = ?",
            arrayOf(id.toString())
        )
        if (linked <= 0) {
            db.delete("tasks", "_id = ?", arrayOf(id.toString()))
            return -1L
        }
        return id
    }
    /**
     * Type 1 steps in days, type 2 in weeks and type 3 in months, with the interval clamped to at
     * least 1. Any other type returns from unchanged. Example: type 2 with every 2 moves from by
     * 14 days.
     */
    private fun shiftDue(from: Long, type: Int, every: Int): Long {
        val n = every.coerceAtLeast(1)
        return when (type) {
            Repeat.DAY -> Dates.addDays(from, n)
            Repeat.WEEK -> Dates.addDays(from, n * 7)
            Repeat.MONTH -> Dates.addMonths(from, n)
            else -> from
        }
    }

    /**
     * The CTE seeds with rows whose origin_id points to a missing task and then adds everything
     * descending from them; UNION keeps a cycle from looping. Their sessions are deleted before
     * the rows, and the earliest-session cache is reset because sessions were removed.
     */
    private fun pruneDanglingInstances() {
        val danglingIds = LinkedHashSet<Long>()
        db.rawQuery(
            """
            WITH RECURSIVE bad(_id) AS (
              SELECT _id FROM tasks
               WHERE origin_id > 0 AND origin_id NOT IN (SELECT _id FROM tasks)
              UNION
              SELECT t._id FROM tasks t JOIN bad b ON t.origin_id = b._id
            )
            SELECT _id FROM bad
            """.trimIndent(),
            null,
        ).use { c -> while (c.moveToNext()) danglingIds.add(c.getLong(0)) }
        if (danglingIds.isEmpty()) return
        val ids = danglingIds.map { it.toString() }.toTypedArray()
        val inList = ids.joinToString(",") { "?" }
        db.delete("sessions", "task_id IN ($inList)", ids)
        db.delete("tasks", "_id IN ($inList)", ids)
        invalidateEarliest()
    }

    /**
     * For each undeleted repeating root, this gathers the root and its direct children, leaving
     * out completion records, and takes the latest by due then id. If that row still repeats
     * (types 1–3), nothing changes. Otherwise its repeat settings are copied onto the root and
     * every other open row is closed with AUTO_DONE_NOTE. Example: root type 1 whose latest
     * instance is type 0 becomes type 0, and its older open instances are auto-closed.
     */
    private fun repairSeriesRepeat() {
        val parents = ArrayList<Long>()
        db.rawQuery(
            "SELECT _id FROM tasks WHERE origin_id = 0 AND deleted = 0 AND repeat_type IN (1, 2, 3)",
            null,
        ).use { c -> while (c.moveToNext()) parents.add(c.getLong(0)) }
        if (parents.isEmpty()) return
        val now = System.currentTimeMillis()
        for (root in parents) {
            val rows = ArrayList<Task>(4)
            db.rawQuery(
                "SELECT $taskColumns FROM tasks WHERE deleted = 0 AND (_id = ? OR origin_id = ?)",
                arrayOf(root.toString(), root.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    val t = c.toTask()
                    if (t.done && t.originId > 0 && t.repeatType == Repeat.NONE) continue
                    rows.add(t)
                }
            }
            val latest = rows.maxWithOrNull(
                compareBy<Task> { it.due }.thenBy { it.id }
            ) ?: continue
            if (latest.repeatType in Repeat.DAY..Repeat.MONTH) continue
            db.update("tasks", ContentValues().apply {
                put("repeat_type", latest.repeatType); put("repeat_every", latest.repeatEvery.coerceAtLeast(1))
            }, "_id = ?", arrayOf(root.toString()))
            for (t in rows) {
                if (t.done || t.id == latest.id) continue
                db.update("tasks", ContentValues().apply {
                    put("done", 1); put("done_at", now)
                    put("note", if (t.note.isBlank()) AUTO_DONE_NOTE else t.note.trimEnd() + "\n" + AUTO_DONE_NOTE)
                }, "_id = ?", arrayOf(t.id.toString()))
            }
        }
    }

    /**
     * Returns how many new instances were created. Pruning and repair run first, so the snapshot
     * loaded below contains no orphaned rows and no series whose latest row has stopped repeating.
     * Each root in the snapshot is processed against its root-plus-children group.
     */
    fun rollRepeatingTasks(): Int {
        val today = Dates.todayStart()
        pruneDanglingInstances()
        repairSeriesRepeat()
        val all = ArrayList<Task>()
        db.rawQuery(
            "SELECT $taskColumns FROM tasks WHERE repeat_type IN (1, 2, 3) AND repeat_every > 0 AND deleted = 0",
            null,
        ).use { c -> while (c.moveToNext()) all.add(c.toTask()) }
        var created = 0
        val seriesRoots = all.filter { it.originId <= 0 }.map { it.id }

        for (seriesId in seriesRoots) {
            if (task(seriesId) == null) continue
            // The group is the root plus the snapshot rows whose origin is that root. The root is
            // always in the group because seriesRoots came from the same snapshot, so maxWith
            // never sees an empty list.
            val series = all.filter { if (it.originId > 0) it.originId == seriesId else it.id == seriesId }
            val latest = series.maxWith(
                compareBy<Task> { it.due }.thenBy { it.id }
            )

            // due and today are both epoch milliseconds. A series whose latest due falls today or
            // later needs no new instance.
            if (latest.due >= today) continue

            // Example: daily, every 1, latest due 3 days before the start of today. next is
            // shifted 3 times to land on today, the open rows are closed, and one instance due
            // today is created. A latest row with no due date (0) produces an instance due today.
            var next = latest.due
            if (next <= 0) {
                next = today
            } else {
                var guard = 0
                // Caps the catch-up at 500 intervals. A daily series overdue by more than 500 days
                // gets an instance still dated in the past, and later runs carry on from there.
                while (next < today && guard++ < 500) {
                    next = shiftDue(next, latest.repeatType, latest.repeatEvery)
                }
            }

            if (next > latest.due) {
                val now = System.currentTimeMillis()
                // Every still-open row of the series is closed before the new instance exists, so
                // each series has at most one open row after a roll.
                autoFinishSeries(series, now)

                val newId = createSeriesInstance(seriesId, latest, next)
                if (newId > 0) created++
            }
        }
        return created
    }

    /**
     * Closes each open row with done_at set to now and AUTO_DONE_NOTE appended on a new line, or
     * used as the whole note when the note is blank.
     */
    private fun autoFinishSeries(series: List<Task>, now: Long) {
        for (t in series) {
            if (t.done) continue
            val note = if (t.note.isBlank()) AUTO_DONE_NOTE else t.note.trimEnd() + "\n" + AUTO_DONE_NOTE
            db.update("tasks", ContentValues().apply {
                put("done", 1); put("done_at", now); put("note", note)
            }, "_id = ?", arrayOf(t.id.toString()))
        }
    }

    /**
     * Walks upward for at most 16 steps to the series root, noting whether a parent was missing.
     * It then collects the root and all descendants and hard-deletes their sessions and rows, so
     * deleting any instance removes the whole series with its completion records. Returns the
     * removed ids, or an empty set when the id is unknown.
     */
    fun deleteTask(id: Long): Set<Long> {
        val task = task(id) ?: return emptySet()
        var root = task.id
        var missingParent = false
        for (step in 0 until 16) {
            val current = task(root) ?: break
            if (current.originId <= 0) break
            if (task(current.originId) == null) {
                missingParent = true
                break
            }
            root = current.originId
        }

        val ids = LinkedHashSet<Long>()
        db.rawQuery(
            """
            WITH RECURSIVE series(_id) AS (
              SELECT _id FROM tasks WHERE _id = ?
              UNION
              SELECT t._id FROM tasks t JOIN series s ON t.origin_id = s._id
            )
            SELECT _id FROM series
            """.trimIndent(),
            arrayOf(root.toString()),
        ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        if (ids.isEmpty()) return ids
        val idArgs = ids.map { it.toString() }.toTypedArray()
        val placeholders = idArgs.joinToString(",") { "?" }
        db.delete("sessions", "task_id IN ($placeholders)", idArgs)
        db.delete("tasks", "_id IN ($placeholders)", idArgs)
        invalidateEarliest()

        // When the upward walk hit a missing parent, one more sweep removes repeating rows whose
        // origin no longer exists anywhere.
        if (missingParent) {
            db.delete("tasks", "repeat_type IN (1, 2, 3) AND origin_id > 0 AND origin_id NOT IN (SELECT _id FROM tasks)", null)
        }
        return ids
    }

    fun incrementTaskPomodoro(id: Long) {
        // The increment runs in SQL against the stored value, so no read-modify-write happens in
        // Kotlin.
        db.execSQL("UPDATE tasks SET done_pomodoros = done_pomodoros + 1 WHERE _id = ?", arrayOf(id))
    }

    fun addSession(
        taskId: Long, projectId: Long, startAt: Long, endAt: Long,
        seconds: Int, completed: Boolean
    ) {
        // An explicit project wins. Without one, the task's current project is stored, and with
        // neither the session lands in Inbox (0).
        val resolvedProjectId = when {
            projectId > 0 -> projectId
            taskId > 0 -> task(taskId)?.projectId ?: INBOX_ID
            else -> INBOX_ID
        }
        val v = ContentValues().apply {
            put("task_id", taskId); put("project_id", resolvedProjectId)
            put("start_at", startAt); put("end_at", endAt)
            put("seconds", seconds); put("completed", if (completed) 1 else 0)
        }
        db.insert("sessions", null, v)
        invalidateEarliest()
        // Only a completed session tied to a task advances that task's done_pomodoros.
        if (completed && taskId > 0) incrementTaskPomodoro(taskId)
    }

    /**
     * Sums sessions that start at or after local midnight. Seconds become whole minutes by integer
     * division, for example 150 s gives 2, and the sum of completed gives today's pomodoros. The
     * third figure counts distinct series with a completed, positive-length session today:
     * instances fold to their root, and a session whose task row is missing counts by its own
     * task_id.
     */
    fun todayStat(goalMinutes: Int): TodayStat {
        val start = Dates.todayStart()
        return db.rawQuery(
            "SELECT IFNULL(SUM(seconds),0), IFNULL(SUM(completed),0) FROM sessions WHERE start_at >= ?",
            arrayOf(start.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                TodayStat(
                    c.getInt(0) / 60,
                    c.getInt(1),
                    countScalar(
                        """
                        WITH RECURSIVE series(_id, root) AS (
                          SELECT _id, _id FROM tasks WHERE origin_id = 0
                          UNION ALL
                          SELECT t._id, s.root FROM tasks t JOIN series s ON t.origin_id = s._id
                        )
                        SELECT COUNT(DISTINCT COALESCE(sr.root, s.task_id))
                        FROM sessions s
                        LEFT JOIN tasks t ON t._id = s.task_id
                        LEFT JOIN series sr ON sr._id = t._id
                        WHERE s.start_at >= ? AND s.completed = 1 AND s.seconds > 0 AND s.task_id > 0
                        """.trimIndent(),
                        arrayOf(start.toString()),
                    ),
                    goalMinutes
                )
            } else TodayStat(0, 0, 0, goalMinutes)
        }
    }

    /**
     * SQL groups sessions by local calendar day from fromDayStart onward, with no upper bound.
     * Kotlin then emits exactly `days` points, filling days without sessions with zeros. A day
     * only matches when Dates.dayKey produces the same text as the strftime '%Y-%m-%d' pattern.
     */
    fun dailySeries(fromDayStart: Long, days: Int): List<DayPoint> {
        val map = HashMap<String, Pair<Int, Int>>()
        db.rawQuery(
            "SELECT strftime('%Y-%m-%d', start_at / 1000, 'unixepoch', 'localtime') AS d,\n" +
                "       IFNULL(SUM(seconds),0), IFNULL(SUM(completed),0)\n" +
                "FROM sessions WHERE start_at >= ? GROUP BY d",
            arrayOf(fromDayStart.toString())
        ).use { c ->
            while (c.moveToNext()) map[c.getString(0)] = Pair(c.getInt(1), c.getInt(2))
        }
        val out = ArrayList<DayPoint>(days)
        for (i in 0 until days) {
            val d = Dates.addDays(fromDayStart, i)
            val key = Dates.dayKey(d)
            val (sec, pomo) = map[key] ?: Pair(0, 0)
            out.add(DayPoint(key, Dates.md(d), sec / 60, pomo))
        }
        return out
    }

    /**
     * Per-project totals for sessions starting in [fromMs, toMs), attributed the same way as in
     * projects(). Sessions with no matching project row, Inbox included, group under id 0 with the
     * fallback name and color -1. Groups with zero seconds are dropped, and the largest total
     * comes first.
     */
    fun distribution(fromMs: Long, toMs: Long): List<ProjectSlice> {
        val out = ArrayList<ProjectSlice>()
        db.rawQuery(
            """
            SELECT COALESCE(p._id, 0), COALESCE(p.name, '未分类'), COALESCE(p.color, -1),
                   IFNULL(SUM(s.seconds),0), IFNULL(SUM(CASE WHEN s.completed = 1 THEN 1 ELSE 0 END),0)
            FROM sessions s
            LEFT JOIN tasks t ON t._id = s.task_id
            LEFT JOIN projects p
              ON p._id = CASE WHEN t._id IS NOT NULL THEN t.project_id ELSE s.project_id END
            WHERE s.start_at >= ? AND s.start_at < ?
            GROUP BY COALESCE(p._id, 0) HAVING SUM(s.seconds) > 0
            ORDER BY 4 DESC
            """.trimIndent(),
            arrayOf(fromMs.toString(), toMs.toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    ProjectSlice(
                        c.getLong(0),
                        c.getString(1),
                        c.getInt(2),
                        c.getInt(3),
                        c.getInt(4),
                    )
                )
            }
        }
        return out
    }

    /**
     * Groups sessions in [fromMs, toMs) by their project's type. A blank or missing type gets
     * UNSET_TYPE and color -1. A configured type takes the palette color at its list position, and
     * any other type is colored by its name's hashCode, so it keeps the same color between calls.
     * projectId is -1 on every slice.
     */
    fun typeSlices(fromMs: Long, toMs: Long, configured: List<String>): List<ProjectSlice> {
        val out = ArrayList<ProjectSlice>()
        db.rawQuery(
            """
            SELECT COALESCE(NULLIF(p.type, ''), ''), IFNULL(SUM(s.seconds),0),
                   IFNULL(SUM(CASE WHEN s.completed = 1 THEN 1 ELSE 0 END),0)
            FROM sessions s
            LEFT JOIN tasks t ON t._id = s.task_id
            LEFT JOIN projects p
              ON p._id = CASE WHEN t._id IS NOT NULL THEN t.project_id ELSE s.project_id END
            WHERE s.start_at >= ? AND s.start_at < ?
            GROUP BY 1 HAVING SUM(s.seconds) > 0
            ORDER BY 2 DESC
            """.trimIndent(),
            arrayOf(fromMs.toString(), toMs.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val label = if (name.isBlank()) UNSET_TYPE else name
                val typeIndex = configured.indexOf(name)
                val color = when {
                    name.isBlank() -> -1
                    typeIndex >= 0 -> Palette.colorAt(typeIndex)
                    else -> Palette.colorAt(name.hashCode())
                }
                out.add(
                    ProjectSlice(
                        projectId = -1L,
                        name = label,
                        color = color,
                        seconds = c.getInt(1),
                        pomodoros = c.getInt(2),
                    )
                )
            }
        }
        return out
    }

    fun taskSlices(fromMs: Long, toMs: Long): List<ProjectSlice> {
        val out = ArrayList<ProjectSlice>()
        // The label is spliced into the SQL as a quoted literal, so single quotes are doubled to
        // keep that literal valid.
        val unlinked = appCtx.getString(R.string.unlinked_task).replace("'", "''")
        // Groups sessions by series root, labelled with the root's title, else the task's, else
        // the unlinked label, and colored by the root's project. Sessions with no task row share
        // group 0. The pomodoros field here is COUNT(*) over all sessions, not just completed
        // ones, and the projectId field carries the root or task id.
        val sql = """
            WITH RECURSIVE series(_id, root) AS (
              SELECT _id, _id FROM tasks WHERE origin_id = 0
              UNION ALL
              SELECT t._id, s.root FROM tasks t JOIN series s ON t.origin_id = s._id
            )
            SELECT COALESCE(root._id, t._id, 0),
                   COALESCE(root.title, t.title, '$unlinked'),
                   COALESCE(p.color, -1),
                   IFNULL(SUM(s.seconds),0), COUNT(*)
            FROM sessions s
            LEFT JOIN tasks t ON t._id = s.task_id
            LEFT JOIN series sr ON sr._id = t._id
            LEFT JOIN tasks root ON root._id = sr.root
            LEFT JOIN projects p
              ON p._id = COALESCE(root.project_id, t.project_id)
            WHERE s.start_at >= ? AND s.start_at < ?
            GROUP BY COALESCE(root._id, t._id, 0) HAVING SUM(s.seconds) > 0
            ORDER BY 4 DESC
            """.trimIndent()
        db.rawQuery(sql, arrayOf(fromMs.toString(), toMs.toString())).use { c ->
            while (c.moveToNext()) {
                out.add(
                    ProjectSlice(
                        projectId = c.getLong(0),
                        name = c.getString(1),
                        color = c.getInt(2),
                        seconds = c.getInt(3),
                        pomodoros = c.getInt(4),
                    )
                )
            }
        }
        return out
    }

    /**
     * Maps each task id to its session with the latest end_at. If two sessions share that end
     * time, both join rows come back, and the first one the cursor yields is kept.
     */
    fun lastSessions(): HashMap<Long, SessionSpan> {
        val map = HashMap<Long, SessionSpan>()
        db.rawQuery(
            """
            SELECT s.task_id, s.start_at, s.end_at, s.seconds FROM sessions s
            JOIN (
                SELECT task_id, MAX(end_at) AS max_end FROM sessions
                WHERE task_id > 0 GROUP BY task_id
            ) m ON m.task_id = s.task_id AND m.max_end = s.end_at
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val taskId = c.getLong(0)
                if (!map.containsKey(taskId)) {
                    map[taskId] = SessionSpan(c.getLong(1), c.getLong(2), c.getInt(3))
                }
            }
        }
        return map
    }

    /**
     * All-time seconds, completed-session count, distinct series with a completed positive-length
     * session (folded as in todayStat), and the current streak.
     */
    fun totals(): Totals {
        val sec = countScalar("SELECT IFNULL(SUM(seconds),0) FROM sessions", null)
        val pomo = countScalar("SELECT COUNT(*) FROM sessions WHERE completed = 1", null)
        val taskDone = countScalar(
            """
            WITH RECURSIVE series(_id, root) AS (
              SELECT _id, _id FROM tasks WHERE origin_id = 0
              UNION ALL
              SELECT t._id, s.root FROM tasks t JOIN series s ON t.origin_id = s._id
            )
            SELECT COUNT(DISTINCT COALESCE(sr.root, s.task_id))
            FROM sessions s
            LEFT JOIN tasks t ON t._id = s.task_id
            LEFT JOIN series sr ON sr._id = t._id
            WHERE s.completed = 1 AND s.seconds > 0 AND s.task_id > 0
            """.trimIndent(),
            null,
        )
        return Totals(sec, pomo, taskDone, streak())
    }

    /**
     * Counts consecutive local days back from today that have a session of at least 60 s. If today
     * has none, counting starts from yesterday, so the streak survives until the day ends.
     * Example: qualifying sessions yesterday and the day before, none today, gives 2. Reading at
     * most 400 distinct days caps the result at 400.
     */
    fun streak(): Int {
        val days = HashSet<String>()
        db.rawQuery(
            "SELECT DISTINCT strftime('%Y-%m-%d', start_at / 1000, 'unixepoch', 'localtime')\n" +
                "FROM sessions WHERE seconds >= 60 ORDER BY 1 DESC LIMIT 400",
            null
        ).use { c -> while (c.moveToNext()) days.add(c.getString(0)) }
        if (days.isEmpty()) return 0
        var cursor = Dates.todayStart()
        if (!days.contains(Dates.dayKey(cursor))) {
            cursor = Dates.addDays(cursor, -1)
            if (!days.contains(Dates.dayKey(cursor))) return 0
        }
        var count = 0
        while (days.contains(Dates.dayKey(cursor))) {
            count++
            cursor = Dates.addDays(cursor, -1)
        }
        return count
    }

    /**
     * A session counts as orphaned when it has no task, or its task row is missing or flagged
     * deleted.
     */
    private const val orphanSessionWhere =
        "(task_id = 0 OR NOT EXISTS (SELECT 1 FROM tasks t WHERE t._id = sessions.task_id AND t.deleted = 0))"

    data class OrphanStat(val count: Int, val seconds: Int)

    /**
     * Returns the number and total seconds of orphaned sessions, or zeros when the query yields no
     * row.
     */
    fun orphanSessions(): OrphanStat {
        db.rawQuery(
            "SELECT COUNT(*), IFNULL(SUM(seconds),0) FROM sessions WHERE $orphanSessionWhere",
            null
        ).use { c -> return if (c.moveToFirst()) OrphanStat(c.getInt(0), c.getInt(1)) else OrphanStat(0, 0) }
    }

    /**
     * Counts first with the same predicate, then deletes those sessions, then hard-deletes the
     * soft-deleted tasks, whose sessions the predicate already matched. Returns the session count.
     */
    fun purgeOrphanSessions(): Int {
        val count = orphanSessions().count
        db.execSQL("DELETE FROM sessions WHERE $orphanSessionWhere")
        db.delete("tasks", "deleted = 1", null)
        invalidateEarliest()
        return count
    }

    /**
     * Reads the first column of the first row as an Int, or 0 when there is no row.
     */
    private fun countScalar(sql: String, args: Array<String>?): Int {
        db.rawQuery(sql, args).use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun clearAll() {
        db.delete("sessions", null, null)
        db.delete("tasks", null, null)
        db.delete("projects", null, null)
        // Clearing these sqlite_sequence entries restarts AUTOINCREMENT ids from 1 in all three
        // tables.
        db.delete("sqlite_sequence", "name IN (?,?,?)", arrayOf("projects", "tasks", "sessions"))
        invalidateEarliest()
    }

    /**
     * Example: old [A, B, C] and new [A, X, C] rename B to X on every project. new [A] clears B
     * and C to "". A pure reorder removes nothing and returns at once.
     */
    fun syncProjectTypes(old: List<String>, new: List<String>) {
        // Removed types map onto added ones by position when counts match; otherwise they are cleared.
        val removed = old.filter { !new.contains(it) }
        if (removed.isEmpty()) return
        val added = new.filter { !old.contains(it) }
        if (removed.size == added.size) {
            removed.forEachIndexed { index, from -> updateProjectType(from, added[index]) }
        } else {
            for (from in removed) updateProjectType(from, "")
        }
    }

    private fun updateProjectType(from: String, to: String) {
        // Rewrites every project whose type matches the name exactly.
        db.update("projects", ContentValues().apply { put("type", to) }, "type = ?", arrayOf(from))
    }

    @Throws(JSONException::class)
    fun exportJson(): String {
        val root = JSONObject()
        root.put("app", "DorteLin")
        root.put("dbVersion", DB_VERSION)
        root.put("exportedAt", System.currentTimeMillis())
        root.put("projects", dumpTable("projects"))
        root.put("tasks", dumpTable("tasks"))
        root.put("sessions", dumpTable("sessions"))
        return root.toString(2)
    }

    @Throws(JSONException::class)
    private fun dumpTable(table: String): JSONArray {
        val arr = JSONArray()
        db.rawQuery("SELECT * FROM $table ORDER BY _id", null).use { c ->
            while (c.moveToNext()) {
                val row = JSONObject()
                for (i in 0 until c.columnCount) {
                    val name = c.getColumnName(i)
                    when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> row.put(name, JSONObject.NULL)
                        Cursor.FIELD_TYPE_INTEGER -> row.put(name, c.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> row.put(name, c.getDouble(i))
                        else -> row.put(name, c.getString(i))
                    }
                }
                arr.put(row)
            }
        }
        return arr
    }

    /**
     * onCreate builds the current schema directly for new installs. onUpgrade brings older
     * databases forward step by step.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE projects (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    name TEXT NOT NULL,
                    color INTEGER NOT NULL,
                    archived INTEGER NOT NULL DEFAULT 0,
                    sort INTEGER NOT NULL DEFAULT 0,
                    sort_index INTEGER NOT NULL DEFAULT 0,
                    pinned_at INTEGER NOT NULL DEFAULT 0,
                    type TEXT NOT NULL DEFAULT '',
                    created_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE tasks (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    title TEXT NOT NULL,
                    note TEXT NOT NULL DEFAULT '',
                    project_id INTEGER NOT NULL DEFAULT 0,
                    priority INTEGER NOT NULL DEFAULT 1,
                    est_pomodoros INTEGER NOT NULL DEFAULT 1,
                    done_pomodoros INTEGER NOT NULL DEFAULT 0,
                    due INTEGER NOT NULL DEFAULT 0,
                    done INTEGER NOT NULL DEFAULT 0,
                    done_at INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL,
                    sort INTEGER NOT NULL DEFAULT 0,
                    focus_min INTEGER NOT NULL DEFAULT 25,
                    repeat_type INTEGER NOT NULL DEFAULT 0,
                    repeat_every INTEGER NOT NULL DEFAULT 1,
                    origin_id INTEGER NOT NULL DEFAULT 0,
                    log_seconds INTEGER NOT NULL DEFAULT 0,
                    urgency INTEGER NOT NULL DEFAULT 1,
                    deleted INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE sessions (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    task_id INTEGER NOT NULL DEFAULT 0,
                    project_id INTEGER NOT NULL DEFAULT 0,
                    start_at INTEGER NOT NULL,
                    end_at INTEGER NOT NULL,
                    seconds INTEGER NOT NULL,
                    completed INTEGER NOT NULL DEFAULT 1
                )
                """.trimIndent()
            )
            // Indexes serve date-range statistics (start_at), project task lists (project_id,
            // done), series walks (origin_id) and per-task session lookups (task_id).
            db.execSQL("CREATE INDEX idx_sessions_start ON sessions(start_at)")
            db.execSQL("CREATE INDEX idx_tasks_project ON tasks(project_id, done)")
            db.execSQL("CREATE INDEX idx_tasks_origin ON tasks(origin_id)")
            db.execSQL("CREATE INDEX idx_sessions_task ON sessions(task_id)")
        }

        /**
         * Steps are independent `if (oldVersion < n)` blocks run in order, so a database several
         * versions behind receives every later step in sequence.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN focus_min INTEGER NOT NULL DEFAULT 25")
                db.execSQL("ALTER TABLE tasks ADD COLUMN repeat_type INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE tasks ADD COLUMN repeat_every INTEGER NOT NULL DEFAULT 1")
                // Converts the old estimate to minutes at 25 per pomodoro. Example: est_pomodoros
                // 3 becomes focus_min 75.
                db.execSQL("UPDATE tasks SET focus_min = est_pomodoros * 25 WHERE est_pomodoros > 0")
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN origin_id INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 4) {
                // Removes two bracket characters from notes, touching only notes that contain
                // either one.
                db.execSQL(
                    "UPDATE tasks SET note = REPLACE(REPLACE(note, '【', ''), '】', '') " +
                        "WHERE note LIKE '%【%' OR note LIKE '%】%'"
                )
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN log_seconds INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN urgency INTEGER NOT NULL DEFAULT 1")
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE projects ADD COLUMN sort_index INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE projects ADD COLUMN pinned_at INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 8) {
                // Tasks and sessions of project 1 are moved to Inbox before project 1's row is
                // deleted, so none of them point at a missing project.
                db.update(
                    "tasks",
                    ContentValues().apply { put("project_id", Store.INBOX_ID) },
                    "project_id = ?",
                    arrayOf("1")
                )
                db.update(
                    "sessions",
                    ContentValues().apply { put("project_id", Store.INBOX_ID) },
                    "project_id = ?",
                    arrayOf("1")
                )
                db.delete("projects", "_id = ?", arrayOf("1"))
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE projects ADD COLUMN type TEXT NOT NULL DEFAULT ''")
            }
            if (oldVersion < 11) {
                // IF NOT EXISTS keeps this step harmless when an index with that name is already
                // present.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_tasks_origin ON tasks(origin_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_sessions_task ON sessions(task_id)")
            }
        }
    }
}
