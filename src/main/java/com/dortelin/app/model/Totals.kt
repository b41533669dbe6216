package com.dortelin.app.model

/** All-time totals. */
data class Totals(
    val seconds: Int = 0,
    val pomodoros: Int = 0,
    val doneTasks: Int = 0,
    val streak: Int = 0,
)
