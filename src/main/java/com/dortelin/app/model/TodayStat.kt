/*
 * Holds today's totals and derives progress toward the daily minute goal.
 */
package com.dortelin.app.model

import kotlin.math.roundToInt

/** Today's recorded totals. */
data class TodayStat(
    val minutes: Int = 0,
    val pomodoros: Int = 0,
    val doneTasks: Int = 0,
    val goalMinutes: Int = 120,
) {
    /**
     * Not capped above: 180 of 120 minutes gives 1.5; a non-positive goal gives 0.
     */
    val goalProgress: Float get() =
        if (goalMinutes > 0) (minutes.toFloat() / goalMinutes).coerceAtLeast(0f) else 0f
    /**
     * For example, 0.456 rounds to 46.
     */
    val goalPercent: Int get() = (goalProgress * 100).roundToInt()
}
