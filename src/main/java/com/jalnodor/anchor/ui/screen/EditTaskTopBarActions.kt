package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder

/**
 * Row of edit-screen actions that reads the caller's form state only when a button is pressed.
 */
@Composable
fun RowScope.EditTaskTopBarActions(
    task: Task,
    isTitleBlank: Boolean,
    editedTitle: MutableState<String>,
    editedDescription: MutableState<String>,
    frequency: MutableState<String>,
    interval: MutableState<String>,
    selectedDays: MutableState<Set<String>>,
    recurringReminderTime: MutableState<Long>,
    remindersEnabled: MutableState<Boolean>,
    isImportantReminder: MutableState<Boolean>,
    pendingReminders: List<TaskReminder>,
    onUpdateTask: (Task, List<TaskReminder>) -> Unit,
    onDeleteTask: (Task) -> Unit,
    onBack: () -> Unit
) {
    // Deletion runs before navigating back, with no confirmation step.
    IconButton(
        onClick = {
            onDeleteTask(task)
            onBack()
        }
    ) {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete Task")
    }

    // Save is disabled while the title is blank. Interval falls back to 1 when the text is empty
    // or not an integer, so "abc" saves as 1. Selected days are stored comma-joined, e.g.
    // {"MON","WED"} becomes "MON,WED" in set iteration order.
    IconButton(
        onClick = {
            val updatedTask = task.copy(
                title = editedTitle.value,
                description = editedDescription.value,
                frequency = frequency.value,
                interval = interval.value.toIntOrNull() ?: 1,
                selectedDays = selectedDays.value.joinToString(","),
                remindersEnabled = remindersEnabled.value,
                reminderTime = if (task.isRepeating) recurringReminderTime.value else task.reminderTime,
                isImportantReminder = isImportantReminder.value
            )
            onUpdateTask(updatedTask, pendingReminders)
            onBack()
        },
        enabled = !isTitleBlank
    ) {
        Icon(imageVector = Icons.Default.Check, contentDescription = "Save Changes")
    }
}
