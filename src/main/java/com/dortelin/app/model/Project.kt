/*
 * Project record with task and focus counts, plus derived totals and progress.
 */
package com.dortelin.app.model

data class Project(
    val id: Long,
    val name: String,
    val color: Int,
    val archived: Boolean,
    val sort: Int,
    val openTasks: Int,
    val doneTasks: Int,
    val focusSeconds: Int,
    val pomodoros: Int,
    val sortIndex: Int = 0,
    val pinnedAt: Long = 0,
    val type: String = ""
) {
    val totalTasks: Int get() = openTasks + doneTasks
    /**
     * No tasks gives 0; 3 done of 4 gives 0.75.
     */
    val progress: Float get() = if (totalTasks == 0) 0f else doneTasks.toFloat() / totalTasks
}
