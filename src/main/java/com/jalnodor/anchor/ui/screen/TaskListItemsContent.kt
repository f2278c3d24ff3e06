package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import java.time.LocalDateTime

/**
 * Renders the task at a given index. Reminders are filtered per call, so each item scans the whole
 * reminder list.
 */
class TaskListItemsContent(
    private val items: List<Task>,
    private val allReminders: List<com.jalnodor.anchor.domain.model.TaskReminder>,
    private val categories: List<com.jalnodor.anchor.domain.model.Category>,
    private val groups: List<com.jalnodor.anchor.domain.model.TaskGroup?>,
    private val logicalNow: LocalDateTime,
    private val use24HourFormat: Boolean,
    private val onToggleTask: (Task) -> Unit,
    private val onEditTask: (Task) -> Unit,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Index must be within items, or this throws.
        val task = items[index]
        // Earliest reminder of this task that has not fired yet
        val reminder = allReminders
            .filter { it.taskId == task.uuid && !it.isNotified }
            .minByOrNull { it.notificationTime }
        // Reminder is null when the task has none pending, such as all reminders already notified.
        TaskItem(task, categories, groups, logicalNow, reminder, use24HourFormat, onToggleTask, onEditTask)
    }
}
