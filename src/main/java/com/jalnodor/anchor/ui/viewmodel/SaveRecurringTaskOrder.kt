package com.jalnodor.anchor.ui.viewmodel

private class SaveRecurringTaskOrder(
    private val orderedTaskIds: List<String>,
    private val viewModel: TaskViewModel,
) {
    suspend fun execute() {
        // A task's list position becomes its orderIndex, so order is dense from 0.
        orderedTaskIds.forEachIndexed { index, taskId ->
            viewModel.repository.updateTaskOrder(taskId, index)
        }
    }
}
