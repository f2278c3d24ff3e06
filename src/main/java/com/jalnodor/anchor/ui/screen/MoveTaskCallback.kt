/*
 * Writes a fresh list into the shared MutableState instead of mutating the old one, so readers of
 * that state see the change.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.Task

// Moves a task one position up or down, depending on the sign of direction
internal class MoveTaskCallback(
    private val editableActiveTasks: MutableState<List<Task>>
) : (Task, Int) -> Unit {
    override fun invoke(movingTask: Task, direction: Int) {
        if (direction == 0) return
        val dir = if (direction > 0) 1 else -1
        val i = editableActiveTasks.value.indexOfFirst { it.uuid == movingTask.uuid }
        if (i == -1) return
        // At an end, e.g. i = 0 with dir = -1, clamping gives j = i and the next line returns
        // without writing.
        val j = (i + dir).coerceIn(0, editableActiveTasks.value.lastIndex)
        if (j == i) return
        val list = editableActiveTasks.value.toMutableList()
        val item = list.removeAt(i)
        list.add(j, item)
        editableActiveTasks.value = list
    }
}
