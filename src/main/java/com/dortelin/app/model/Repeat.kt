package com.dortelin.app.model

object Repeat {
    const val NONE = 0      // one-off task
    const val DAY = 1       // every N days
    const val WEEK = 2      // every N weeks
    const val MONTH = 3     // every N months
    /**
     * Lies outside DAY..MONTH, so Task.repeating is false for it.
     */
    const val ANYTIME = 4
}
