package com.dortelin.app.model

/** Focus time and pomodoros spent under one project. */
data class ProjectSlice(
    val projectId: Long,
    val name: String,
    val color: Int,
    val seconds: Int,
    val pomodoros: Int,
)
