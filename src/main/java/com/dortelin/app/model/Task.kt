package com.dortelin.app.model

/**
 * A DAY, WEEK or MONTH repeat with repeatEvery of zero or less counts as not repeating, as do NONE
 * and ANYTIME.
 */
data class Task(
    val id: Long,
    val title: String,
    val note: String,
    val projectId: Long,
    val priority: Int,
    val focusMinutes: Int,
    val donePomodoros: Int,
    val due: Long,
    val done: Boolean,
    val doneAt: Long,
    val createdAt: Long,
    val sort: Int,
    val repeatType: Int,          // Repeat.*
    val repeatEvery: Int,         // interval
    val originId: Long = 0,
    val urgency: Int = 1,
    val logSeconds: Int = 0,
) {
    /** True for day, week or month repeats with a positive interval. */
    val repeating: Boolean get() = repeatType in Repeat.DAY..Repeat.MONTH && repeatEvery > 0
}
