package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.Task

private class AddTaskAction(
    private val task: Task,
    private val viewModel: TaskViewModel,
) {
    suspend fun execute() {
        // Only non-repeating tasks without a group take the selected group; repeating tasks keep
        // their group as given.
        var toInsert = if (!task.isRepeating && task.groupId.isNullOrBlank()) {
            task.copy(groupId = viewModel.selectedTaskGroupId)
        } else {
            task
        }
        // New tasks go to the end of their list (recurring or non-recurring).
        toInsert = if (!toInsert.isRepeating) {
            // Non-recurring and recurring tasks are ordered separately. With no tasks the max is
            // -1, so the first gets index 0; existing indices 0..4 give 5.
            val maxNonRecurringOrder = viewModel.repository.getTasksSync()
                .filterNot(Task::isRepeating)
                .maxOfOrNull(Task::orderIndex)
                ?: -1
            toInsert.copy(orderIndex = maxNonRecurringOrder + 1)
        } else {
            val maxRecurringOrder = viewModel.repository.getRepeatingTasksSync()
                .maxOfOrNull(Task::orderIndex)
                ?: -1
            toInsert.copy(orderIndex = maxRecurringOrder + 1)
        }
        viewModel.repository.insertTask(toInsert)
        // Reminders are scheduled after the insert, using the task with its final group and order.
        viewModel.scheduleTaskReminders(toInsert)
    }
}
