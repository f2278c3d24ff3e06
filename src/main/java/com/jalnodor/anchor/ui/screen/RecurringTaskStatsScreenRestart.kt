package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.Composable
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel

// Recomposes the stats screen with the arguments it was first called with.
internal class RecurringTaskStatsScreenRestart(
    private val model: TaskViewModel,
    private val task: Task,
    private val isRecurring: Boolean,
    private val onBack: () -> Unit,
    private val onEditTask: (Task) -> Unit,
    private val onTogglePauseRecurringReminder: (Task, Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        // All six arguments are fixed when this object is built, so a changed task needs a new
        // instance before it shows here.
        RecurringTaskStatsScreen(model, task, isRecurring, onBack, onEditTask, onTogglePauseRecurringReminder)
    }
}
