/*
 * Holds one completion entry: task, note, start and end times, seconds.
 */
package com.dortelin.app.model

data class ProjectCompletion(
    val taskId: Long,
    val taskTitle: String,
    val note: String,
    val startAt: Long,
    val endAt: Long,
    val seconds: Int
)
