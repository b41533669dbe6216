/*
 * Tests the data store and the preference rules against a real SQLite file and the "dortelin"
 * SharedPreferences. The schema tests read the first row of each table from Store's JSON export
 * and compare its keys with the expected columns. One builds the tables on a fresh install; the
 * other hand-builds a version-1 file, reopens it through Store.init and expects the same columns
 * plus converted data. The Prefs tests write either through the setters or straight into
 * SharedPreferences, which skips them, and then read back. This checks clamping, project-type
 * parsing and fallback, the one-time zero-filter migration and rename-by-position of project
 * types.
 */
package com.dortelin.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.dortelin.app.data.Store
import com.dortelin.app.util.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 24 (schema and upgrades) and the Prefs and project-type rules. */
class StoreTest : AppTest() {

    /**
     * Expected columns of each table after creation or upgrade. They are compared as sets, so the
     * export's column order does not matter.
     */
    private val projectCols = setOf("_id", "name", "color", "archived", "sort", "sort_index", "pinned_at", "type", "created_at")
    private val taskCols = setOf("_id", "title", "note", "project_id", "priority", "est_pomodoros", "done_pomodoros", "due", "done",
        "done_at", "created_at", "sort", "focus_min", "repeat_type", "repeat_every", "origin_id", "log_seconds", "urgency", "deleted")
    private val sessionCols = setOf("_id", "task_id", "project_id", "start_at", "end_at", "seconds", "completed")

    /**
     * Parses Store's export, so a test can check dbVersion and the keys of its rows.
     */
    private fun export() = JSONObject(Store.exportJson())
    /**
     * Row i of a table's array. With org.json an empty table makes getJSONObject(0) throw, so the
     * schema tests put at least one row in every table first.
     */
    private fun JSONObject.row(table: String, i: Int = 0) = getJSONArray(table).getJSONObject(i)
    private fun JSONObject.keySet() = keys().asSequence().toSet()

    @Test
    fun aNewInstallCreatesEveryTableWithItsColumns() {
        // One project, one task and one session, so each of the three tables has a row for row()
        // to read.
        val p = Store.addProject("写作", 1)
        Store.addSession(Store.addTask("初稿", "", p, 1, 25, 0L, 0, 1), p, 1000L, 2000L, 1, true)
        val json = export()
        // A fresh install is expected to report schema version 11.
        assertEquals(11, json.getInt("dbVersion"))
        assertEquals(listOf(projectCols, taskCols, sessionCols),
            listOf("projects", "tasks", "sessions").map { json.row(it).keySet() })
    }

    @Test
    fun aVersionOneDatabaseIsUpgradedStepByStep() {
        // Removes any existing file so openOrCreateDatabase builds the old schema from scratch.
        app.deleteDatabase("dortelin.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dortelin.db"), null).apply {
            // Version-1 projects has no sort_index, pinned_at or type. Tasks below stops at sort,
            // without focus_min through deleted, while sessions already has its final columns.
            execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, color INTEGER NOT NULL," +
                " archived INTEGER NOT NULL DEFAULT 0, sort INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)")
            execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, note TEXT NOT NULL DEFAULT ''," +
                " project_id INTEGER NOT NULL DEFAULT 0, priority INTEGER NOT NULL DEFAULT 1, est_pomodoros INTEGER NOT NULL DEFAULT 1," +
                " done_pomodoros INTEGER NOT NULL DEFAULT 0, due INTEGER NOT NULL DEFAULT 0, done INTEGER NOT NULL DEFAULT 0," +
                " done_at INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, sort INTEGER NOT NULL DEFAULT 0)")
            execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER NOT NULL DEFAULT 0," +
                " project_id INTEGER NOT NULL DEFAULT 0, start_at INTEGER NOT NULL, end_at INTEGER NOT NULL," +
                " seconds INTEGER NOT NULL, completed INTEGER NOT NULL DEFAULT 1)")
            // Local insert helper. Strings are stored as text, and any other value is cast to
            // Number and stored as a long, so Int literals become INTEGER values.
            fun add(table: String, vararg kv: Pair<String, Any>) = insert(table, null, ContentValues().apply {
                kv.forEach { (k, v) -> if (v is String) put(k, v) else put(k, (v as Number).toLong()) }
            })
            add("projects", "_id" to 1, "name" to "默认", "color" to 1, "created_at" to 1)
            add("projects", "_id" to 2, "name" to "学习", "color" to 2, "created_at" to 2)
            // After the upgrade this row is expected to hold 75 focus minutes (3 estimated
            // pomodoros × 25), project 0 and the note without its bracket marks.
            add("tasks", "_id" to 1, "title" to "读书", "note" to "【重点】第一章", "project_id" to 1, "est_pomodoros" to 3, "created_at" to 3)
            // An estimate of 0 is still expected to come out as 25 focus minutes, not 0.
            add("tasks", "_id" to 2, "title" to "背词", "project_id" to 2, "est_pomodoros" to 0, "created_at" to 4)
            // This session points at project 1, which the upgrade is expected to remove, so its
            // project_id should read 0 afterwards.
            add("sessions", "task_id" to 0, "project_id" to 1, "start_at" to 5, "end_at" to 6, "seconds" to 60)
            // Sets SQLite's user_version to 1, so the file Store.init opens next carries the old
            // version number.
            version = 1
            close()
        }
        Store.init(app)

        val t = Store.task(1)!!
        // Traces the conversion for task 1. Its estimate of 3 becomes 75 minutes, it moves from
        // the removed project 1 to 0, and its note keeps only the text between and after the
        // brackets.
        assertEquals(listOf(75, 0L, "重点第一章"), listOf(t.focusMinutes, t.projectId, t.note))
        assertEquals(25, Store.task(2)!!.focusMinutes)
        // Project 1 is gone, and only project 2 remains listed.
        assertNull(Store.project(1))
        assertEquals(listOf(2L), Store.projects().map { it.id })
        val json = export()
        assertEquals(listOf(projectCols, taskCols, sessionCols),
            listOf("projects", "tasks", "sessions").map { json.row(it).keySet() })
        // Reads the only session row, so the upgrade is expected to have moved it to project 0 as
        // well.
        assertEquals(0, json.row("sessions").getInt("project_id"))
    }

    @Test
    fun prefSettersClampAndGettersReturnWhatIsStored() {
        // Each pair is the value set and the value expected back. A value below the range rises to
        // the minimum and one above falls to the maximum, so focusMinutes 3 → 5 and 200 → 180.
        // dailyGoalMinutes keeps 1000, so its upper limit is at least that.
        val cases = listOf(
            Prefs::focusMinutes to listOf(3 to 5, 200 to 180),
            Prefs::shortBreakMinutes to listOf(0 to 1, 61 to 60),
            Prefs::longBreakMinutes to listOf(4 to 5, 91 to 90),
            Prefs::longBreakEvery to listOf(1 to 2, 9 to 8),
            Prefs::dailyGoalMinutes to listOf(10 to 15, 1000 to 1000),
        )
        // The entries are bound property references, so set and get run the real Prefs accessors.
        for ((prop, pairs) in cases) for ((v, want) in pairs) {
            prop.set(v)
            // The property's name is the failure message, so a failing case shows which setting
            // broke.
            assertEquals(prop.name, want, prop.get())
        }
        // Writing 200 straight under "focus_minutes" skips the setter. Reading it back unchanged
        // shows clamping happens only on write.
        app.getSharedPreferences("dortelin", Context.MODE_PRIVATE).edit().putInt("focus_minutes", 200).commit()
        assertEquals(200, Prefs.focusMinutes)
    }

    @Test
    fun projectTypesParseJsonOrCommasDropBlanksAndDuplicatesAndFallBackToDefaults() {
        val sp = app.getSharedPreferences("dortelin", Context.MODE_PRIVATE)
        // Stores a raw string as the project-type setting and returns what the Prefs getter parses
        // from it.
        fun read(raw: String): List<String> { sp.edit().putString("project_types", raw).commit(); return Prefs.projectTypes }
        // JSON array form. The blank entry and the second copy are dropped, and the first-seen
        // order is kept.
        assertEquals(listOf("读书", "运动"), read("""["读书"," ","运动","读书"]"""))
        // Comma form. Entries are trimmed (" 读书" → "读书"), and blanks and duplicates are dropped
        // the same way.
        assertEquals(listOf("读书", "运动"), read(" 读书, ,运动,读书"))
        // Text that opens like a JSON array but does not parse gives the defaults rather than a
        // comma split.
        assertEquals(Prefs.defaultProjectTypes, read("[不是JSON"))
        // A string of only blanks and commas also gives the defaults.
        assertEquals(Prefs.defaultProjectTypes, read(" , "))
        // The setter trims, drops empties and duplicates, and stores a JSON array: three inputs
        // become ["读书"].
        Prefs.projectTypes = listOf(" 读书 ", "读书", "")
        assertEquals("[\"读书\"]", sp.getString("project_types", null))
        // Storing an empty list still reads back as the defaults.
        Prefs.projectTypes = emptyList()
        assertEquals(Prefs.defaultProjectTypes, Prefs.projectTypes)
    }

    @Test
    fun initMigratesStoredZeroFiltersOnceAndKeepsOtherValues() {
        val sp = app.getSharedPreferences("dortelin", Context.MODE_PRIVATE)
        // Clearing the whole file first gives init a clean state in which both filters are stored
        // as 0.
        sp.edit().clear().putInt("ui_filter_status", 0).putInt("ui_filter_time", 0).commit()
        Prefs.init(app)
        // Expected migration: status 0 becomes -1 and time 0 becomes 1.
        assertEquals(listOf(-1, 1), listOf(Prefs.uiFilterStatus, Prefs.uiFilterTime))
        Prefs.uiFilterStatus = 0
        Prefs.uiFilterTime = 0
        // Zeros set after the first migration survive a second init, so the conversion is expected
        // to happen only once.
        Prefs.init(app)
        assertEquals(listOf(0, 0), listOf(Prefs.uiFilterStatus, Prefs.uiFilterTime))
        // Non-zero stored values, here 2 and 3, pass through init unchanged.
        sp.edit().clear().putInt("ui_filter_status", 2).putInt("ui_filter_time", 3).commit()
        Prefs.init(app)
        assertEquals(listOf(2, 3), listOf(Prefs.uiFilterStatus, Prefs.uiFilterTime))
    }

    @Test
    fun syncProjectTypesRenamesByPositionWhenCountsMatchElseClears() {
        // Each project's name equals its type, so types() returns the current types in the order
        // "A" to "D".
        val ids = listOf("A", "B", "C", "D").map { Store.addProject(it, 1, type = it) }
        fun types() = ids.map { Store.project(it)!!.type }
        // The new list has the same four names in another order. Every type is expected to stay,
        // so a pure reorder renames nothing.
        Store.syncProjectTypes(listOf("A", "B", "C", "D"), listOf("D", "C", "B", "A"))
        assertEquals(listOf("A", "B", "C", "D"), types())
        // Same count with different names. Positions 0 and 2 rename A → X and C → Y, while B and D
        // match and stay.
        Store.syncProjectTypes(listOf("A", "B", "C", "D"), listOf("X", "B", "Y", "D"))
        assertEquals(listOf("X", "B", "Y", "D"), types())
        // Counts differ (4 old, 2 new). X, which is in the new list, is kept. B, Y and D are
        // cleared to "", and B is not renamed to Z by position.
        Store.syncProjectTypes(listOf("X", "B", "Y", "D"), listOf("X", "Z"))
        assertEquals(listOf("X", "", "", ""), types())
    }
}
