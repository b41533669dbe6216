package com.dortelin.app.data

import com.dortelin.app.model.Task

/** Görevleri bitiş tarihine göre sıralar. */
internal class RollDueComparator : Comparator<Task> {
    /**
     * Long.compare avoids the overflow that subtracting due values could cause.
     */
    override fun compare(o1: Task, o2: Task): Int =
        java.lang.Long.compare(o1.due, o2.due)
}
