/*
 * Adds one lazy-list item per active task, each keyed by its uuid so items keep their identity and
 * slide with a 200 ms placement animation when the order changes. For each task it picks the
 * earliest reminder that has not yet been notified and passes it to TaskItem along with the shared
 * display settings. Moves are routed through MoveTaskCallback on the editableActiveTasks state.
 * When a move finishes, that list's current contents go to onSaveOrder.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import java.time.LocalDateTime

internal fun LazyListScope.activeTaskItems(
    tasks: List<Task>,
    allReminders: List<TaskReminder>,
    categories: List<TaskCategory>,
    groups: List<TaskGroup>,
    logicalNow: LocalDateTime,
    use24HourFormat: Boolean,
    onToggleTask: (Task) -> Unit,
    onEditTask: (Task) -> Unit,
    editableActiveTasks: MutableState<List<Task>>,
    onSaveOrder: (List<Task>) -> Unit,
    reorderMode: MutableState<Boolean>,
) {
    // Keys must be unique within the list, so two tasks sharing a uuid would break the lazy list.
    items(
        items = tasks,
        key = { it.uuid },
    ) { task ->
        Box(modifier = Modifier.animateItem(placementSpec = tween(200))) {
            // Earliest reminder of this task that has not been notified yet
            val reminder = allReminders
                .filter { it.taskId == task.uuid && !it.isNotified }
                .minByOrNull { it.notificationTime }
            // If a task has reminders at 10:00 and 11:00 that are not yet notified, it gets the
            // 10:00 one, and if it has none it gets null. onMoveFinished reads editableActiveTasks
            // when it runs, so it saves the order as it stands after the latest move.
            TaskItem(
                task,
                categories,
                groups,
                logicalNow,
                reminder,
                use24HourFormat,
                onToggleTask,
                onEditTask,
                reorderMode = reorderMode.value,
                onMoveTask = MoveTaskCallback(editableActiveTasks),
                onMoveFinished = { onSaveOrder(editableActiveTasks.value) },
            )
        }
    }
}
