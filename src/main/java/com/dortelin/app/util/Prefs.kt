/*
 * Keeps the app's settings, the saved task-list filter and a snapshot of the running timer in one
 * private SharedPreferences store, so they survive restarts and process death. init must run
 * before any property is read or written, because every getter and setter goes through the
 * late-initialised store; it also runs one-time filter migrations guarded by marker flags. Setting
 * setters clamp their input, while timer and filter values are stored exactly as given. saveTimer
 * and clearTimer write all seventeen timer keys in a single edit, whereas each timer property
 * setter commits its own key on its own.
 */
package com.dortelin.app.util

import android.content.Context
import android.content.SharedPreferences
import com.dortelin.app.service.TimerCore
import org.json.JSONArray

object Prefs {
    /**
     * Returned by projectTypes whenever the stored list is missing, unparseable or empty after
     * trimming and de-duplication.
     */
    val defaultProjectTypes = listOf("工作", "学习", "娱乐", "提升")
    /**
     * Accessing any property before init assigns this throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Safe to call more than once: each migration checks its marker flag first, so it changes a
     * stored value at most once per install.
     */
    fun init(context: Context) {
        sp = context.getSharedPreferences("dortelin", Context.MODE_PRIVATE)
        // One-time migration: a stored status filter of 0 becomes -1 ("no selection").
        if (!sp.getBoolean("ui_filter_status_all_migrated", false)) {
            // The read default is 0, so a missing key also counts as 0; a fresh install therefore
            // gets -1 written here, matching the uiFilterStatus getter default.
            if (sp.getInt("ui_filter_status", 0) == 0) {
                sp.edit().putInt("ui_filter_status", -1).apply()
            }
            // The marker is set even when the value was not 0, so a status of 0 chosen later by
            // the user is never rewritten by a later init.
            sp.edit().putBoolean("ui_filter_status_all_migrated", true).apply()
        }
        // One-time migration: a stored time filter of 0 becomes 1.
        if (!sp.getBoolean("ui_filter_time_today_migrated", false)) {
            // As above, a missing key reads as 0 and is written as 1, the same default the
            // uiFilterTime getter uses.
            if (sp.getInt("ui_filter_time", 0) == 0) {
                sp.edit().putInt("ui_filter_time", 1).apply()
            }
            sp.edit().putBoolean("ui_filter_time_today_migrated", true).apply()
        }
    }

    /**
     * Only the setter clamps; the getter returns whatever is stored, falling back to 25 when the
     * key is absent.
     */
    var focusMinutes: Int get() = sp.getInt("focus_minutes", 25); set(v) = sp.edit().putInt("focus_minutes", v.coerceIn(TimerCore.MIN_MINUTES, TimerCore.MAX_MINUTES)).apply()
    /**
     * Example: assigning 0 stores 1 and assigning 100 stores 60.
     */
    var shortBreakMinutes: Int get() = sp.getInt("short_break", 5); set(v) = sp.edit().putInt("short_break", v.coerceIn(1, 60)).apply()
    /**
     * Example: assigning 3 stores 5 and assigning 120 stores 90.
     */
    var longBreakMinutes: Int get() = sp.getInt("long_break", 15); set(v) = sp.edit().putInt("long_break", v.coerceIn(5, 90)).apply()
    /**
     * Assigning 1 stores 2 and assigning 10 stores 8.
     */
    var longBreakEvery: Int get() = sp.getInt("long_every", 4); set(v) = sp.edit().putInt("long_every", v.coerceIn(2, 8)).apply()
    var autoStartBreak: Boolean get() = sp.getBoolean("auto_break", true); set(v) = sp.edit().putBoolean("auto_break", v).apply()
    var autoStartFocus: Boolean get() = sp.getBoolean("auto_focus", false); set(v) = sp.edit().putBoolean("auto_focus", v).apply()
    var soundOn: Boolean get() = sp.getBoolean("sound", true); set(v) = sp.edit().putBoolean("sound", v).apply()
    var vibrateOn: Boolean get() = sp.getBoolean("vibrate", true); set(v) = sp.edit().putBoolean("vibrate", v).apply()
    var keepScreenOn: Boolean get() = sp.getBoolean("keep_screen", true); set(v) = sp.edit().putBoolean("keep_screen", v).apply()

    /** Full-screen lock. Default on. */
    var lockFullscreen: Boolean get() = sp.getBoolean("lock_fullscreen", true); set(v) = sp.edit().putBoolean("lock_fullscreen", v).apply()

    /** Timestamp (ms) of when the lock screen was last displayed. */
    var lockShownAt: Long get() = sp.getLong("lock_shown_at", 0L); set(v) = sp.edit().putLong("lock_shown_at", v).apply()
    /**
     * There is a lower bound only, so assigning 10 stores 15 while 600 is kept as is.
     */
    var dailyGoalMinutes: Int get() = sp.getInt("daily_goal", 120); set(v) = sp.edit().putInt("daily_goal", v.coerceAtLeast(15)).apply()
    var themeMode: Int get() = sp.getInt("theme_mode", 0); set(v) = sp.edit().putInt("theme_mode", v).apply()

    /** Project categories, serialized as a JSON array; falls back to the defaults when empty. */
    var projectTypes: List<String>
        get() {
            // With the key absent, raw is empty and takes the split path: splitting "" yields one
            // empty entry, which the filter drops, so the defaults come back.
            val raw = sp.getString("project_types", "") ?: ""
            // A value not starting with "[" is read as a comma-joined string. An unparseable
            // JSON array yields no entries, so the defaults are returned.
            val parts = if (raw.trimStart().startsWith("[")) try {
                // optString turns non-string elements such as numbers into their text form instead
                // of failing.
                val arr = JSONArray(raw)
                (0 until arr.length()).map { arr.optString(it) }
            } catch (e: Throwable) { emptyList() } else raw.split(',')
            // Example: the legacy value " 工作, ,学习,工作" splits into four parts, trims to "工作", "",
            // "学习", "工作", drops the blank one and a duplicate, and returns [工作, 学习].
            return parts.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                .ifEmpty { defaultProjectTypes }
        }
        set(v) {
            // Cleans the list the same way the getter does; an empty result is stored as "[]",
            // which reads back as defaultProjectTypes.
            val clean = v.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // The value is always written as a JSON array, so the comma-split branch in the getter
            // only serves values not written by this setter.
            sp.edit().putString("project_types", JSONArray(clean).toString()).apply()
        }

    // persisted timer snapshot (so it survives process death)
    var timerMode: Int get() = sp.getInt("t_mode", 0); set(v) = sp.edit().putInt("t_mode", v).apply()
    /**
     * Each timer setter applies its own edit; updating several fields through them can leave a mix
     * of old and new values, which saveTimer avoids.
     */
    var timerRunning: Boolean get() = sp.getBoolean("t_running", false); set(v) = sp.edit().putBoolean("t_running", v).apply()
    var timerTotalMs: Long get() = sp.getLong("t_total", 0L); set(v) = sp.edit().putLong("t_total", v).apply()
    var timerRemainingMs: Long get() = sp.getLong("t_remaining", 0L); set(v) = sp.edit().putLong("t_remaining", v).apply()
    /** Wall-clock target for a countdown's finish (0 = none). */
    var timerEndAt: Long get() = sp.getLong("t_end", 0L); set(v) = sp.edit().putLong("t_end", v).apply()
    /** [android.os.SystemClock.elapsedRealtime] target for the countdown's finish (0 = none). */
    var timerEndElapsed: Long get() = sp.getLong("t_end_elapsed", 0L); set(v) = sp.edit().putLong("t_end_elapsed", v).apply()

    /** Device clock offset (`elapsedRealtime() - currentTimeMillis()`) captured with the session (0 = none). */
    var timerClockOffset: Long get() = sp.getLong("t_clock_offset", 0L); set(v) = sp.edit().putLong("t_clock_offset", v).apply()

    /** Non-empty while the timer is paused by the system; holds the pause reason. */
    var timerPauseReason: String get() = sp.getString("t_pause_reason", "") ?: ""; set(v) = sp.edit().putString("t_pause_reason", v).apply()

    var timerRoundNotes: String get() = sp.getString("t_round_notes", "") ?: ""; set(v) = sp.edit().putString("t_round_notes", v).apply()

    /** Wall-clock time when the active system pause began (0 = not paused).
     * Paired with [timerPauseTaskId]. */
    var timerPauseStartAt: Long get() = sp.getLong("t_pause_start", 0L); set(v) = sp.edit().putLong("t_pause_start", v).apply()

    /** Id of the task the last system-paused segment credited (0 = none). */
    var timerPauseTaskId: Long get() = sp.getLong("t_pause_task", 0L); set(v) = sp.edit().putLong("t_pause_task", v).apply()

    // Wall-clock (currentTimeMillis) start of the session.
    var timerStartedAt: Long get() = sp.getLong("t_started", 0L); set(v) = sp.edit().putLong("t_started", v).apply()
    /**
     * Read back with false, 0 or 0L when absent, the same values clearTimer writes.
     */
    var timerCountUp: Boolean get() = sp.getBoolean("t_countup", false); set(v) = sp.edit().putBoolean("t_countup", v).apply()
    var timerTaskId: Long get() = sp.getLong("t_task", 0L); set(v) = sp.edit().putLong("t_task", v).apply()
    var timerProjectId: Long get() = sp.getLong("t_project", 0L); set(v) = sp.edit().putLong("t_project", v).apply()
    var timerRound: Int get() = sp.getInt("t_round", 0); set(v) = sp.edit().putInt("t_round", v).apply()
    /** Accumulated focus time (ms) of this session. */
    var timerAccumMs: Long get() = sp.getLong("t_accum", 0L); set(v) = sp.edit().putLong("t_accum", v).apply()

    /** Persisted task-list filter state. */
    var uiFilterProject: Long get() = sp.getLong("ui_filter_project", 0L); set(v) = sp.edit().putLong("ui_filter_project", v).apply()
    /**
     * The default of 1 matches the value the init migration writes for an old 0.
     */
    var uiFilterTime: Int get() = sp.getInt("ui_filter_time", 1); set(v) = sp.edit().putInt("ui_filter_time", v).apply()
    var uiFilterPriority: Int get() = sp.getInt("ui_filter_priority", -1); set(v) = sp.edit().putInt("ui_filter_priority", v).apply()
    var uiFilterUrgency: Int get() = sp.getInt("ui_filter_urgency", -1); set(v) = sp.edit().putInt("ui_filter_urgency", v).apply()
    /** Filter by status: -1 = 不限 (no filter) */
    var uiFilterStatus: Int get() = sp.getInt("ui_filter_status", -1); set(v) = sp.edit().putInt("ui_filter_status", v).apply()

    /** Whether the filter panel is expanded. */
    var uiFilterExpanded: Boolean get() = sp.getBoolean("ui_filter_expanded", false); set(v) = sp.edit().putBoolean("ui_filter_expanded", v).apply()

    /**
     * Writes all five filter fields in one edit so they change together; none of the values is
     * validated or clamped.
     */
    fun saveUiFilter(project: Long, time: Int, priority: Int, urgency: Int, status: Int) {
        sp.edit()
            .putLong("ui_filter_project", project)
            .putInt("ui_filter_time", time)
            .putInt("ui_filter_priority", priority)
            .putInt("ui_filter_urgency", urgency)
            .putInt("ui_filter_status", status)
            .apply()
    }

    /** True if the current task-list filter differs from what was last saved. */
    fun uiFilterDirty(project: Long, time: Int, priority: Int, urgency: Int, status: Int): Boolean =
        uiFilterProject != project || uiFilterTime != time ||
            uiFilterPriority != priority || uiFilterUrgency != urgency ||
            uiFilterStatus != status

    /**
     * Parameters map one-to-one onto the timer keys, and every key is overwritten, so callers must
     * pass the full current state, not only the fields that changed.
     */
    fun saveTimer(
        mode: Int, running: Boolean, countUp: Boolean, totalMs: Long, remainingMs: Long, endAt: Long,
        endElapsed: Long, clockOffset: Long, pauseReason: String, roundNotes: String,
        pauseStartAt: Long, pauseTaskId: Long, startedAt: Long, taskId: Long, projectId: Long,
        round: Int, accumMs: Long
    ) {
        sp.edit()
            .putInt("t_mode", mode)
            .putBoolean("t_running", running)
            .putBoolean("t_countup", countUp)
            .putLong("t_total", totalMs)
            .putLong("t_remaining", remainingMs)
            .putLong("t_end", endAt)
            .putLong("t_end_elapsed", endElapsed)
            .putLong("t_clock_offset", clockOffset)
            .putString("t_pause_reason", pauseReason)
            .putString("t_round_notes", roundNotes)
            .putLong("t_pause_start", pauseStartAt)
            .putLong("t_pause_task", pauseTaskId)
            .putLong("t_started", startedAt)
            .putLong("t_task", taskId)
            .putLong("t_project", projectId)
            .putInt("t_round", round)
            .putLong("t_accum", accumMs)
            .apply()
    }

    /**
     * Writes each timer key with the same default its getter falls back to, so after clearing,
     * every timer property reads exactly as on a fresh install.
     */
    fun clearTimer() {
        sp.edit()
            .putInt("t_mode", 0)
            .putBoolean("t_running", false)
            .putBoolean("t_countup", false)
            .putLong("t_total", 0L)
            .putLong("t_remaining", 0L)
            .putLong("t_end", 0L)
            .putLong("t_end_elapsed", 0L)
            .putLong("t_clock_offset", 0L)
            .putString("t_pause_reason", "")
            .putString("t_round_notes", "")
            .putLong("t_pause_start", 0L)
            .putLong("t_pause_task", 0L)
            .putLong("t_started", 0L)
            .putLong("t_task", 0L)
            .putLong("t_project", 0L)
            .putInt("t_round", 0)
            .putLong("t_accum", 0L)
            .apply()
    }
}
