package com.dortelin.app.data

import com.dortelin.app.model.Task

/** Temel karşılaştırma eşit çıkarsa görevleri kimliğe göre sıralar. */
internal class RollDueThenIdComparator(
    private val base: Comparator<Task>
) : Comparator<Task> {

    /**
     * The id breaks ties left by base, so tasks with equal due keep a repeatable order.
     */
    override fun compare(o1: Task, o2: Task): Int {
        val c = base.compare(o1, o2)
        if (c != 0) {
            return c
        }
        return java.lang.Long.compare(o1.id, o2.id)
    }
}
