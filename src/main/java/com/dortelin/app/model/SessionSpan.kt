package com.dortelin.app.model

/**
 * One finished focus session, as a time span. [seconds] is the
 * actual time spent; it defaults to 0 when not given.
 */
data class SessionSpan(
    val startAt: Long,
    val endAt: Long,
    val seconds: Int = 0,
)
