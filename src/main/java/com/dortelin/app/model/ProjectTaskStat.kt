package com.dortelin.app.model

/**
 * Activity recorded for one task inside a project.
 */
data class ProjectTaskStat(
    val task: Task,
    val lastDoneAt: Long,
    val doneCount: Int,
    val focusSeconds: Int,  // total focus time spent against it
)
