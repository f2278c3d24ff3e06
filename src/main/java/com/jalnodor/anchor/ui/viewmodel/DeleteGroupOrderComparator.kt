package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.TaskGroup
import kotlin.comparisons.compareValues

private class DeleteGroupOrderComparator : Comparator<TaskGroup> {
    /**
     * Sorts groups by ascending orderIndex; equal indices compare as equal.
     */
    override fun compare(o1: TaskGroup, o2: TaskGroup): Int = compareValues(o1.orderIndex, o2.orderIndex)
}
