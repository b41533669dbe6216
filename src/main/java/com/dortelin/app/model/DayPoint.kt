package com.dortelin.app.model

/** Günlük odak dakikası + pomodoro adedi. */
data class DayPoint(
    val key: String,
    val label: String,
    val minutes: Int,
    val pomodoros: Int
)
