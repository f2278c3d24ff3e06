package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import java.time.format.DateTimeFormatter

@Composable
private fun PermissionStatusRow(
    icon: ImageVector,
    label: String,
    granted: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (granted) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.error
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = if (granted) "Granted" else "Missing",
            style = MaterialTheme.typography.bodySmall,
            color = if (granted) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
        )
    }
}

@Composable
private fun ReminderQueueView(
    reminders: List<TaskReminder>,
    recurringTasks: List<Task>,
    allTasks: List<Task>,
    use24HourFormat: Boolean,
    modifier: Modifier = Modifier
) {
    val currentTimeMillis = System.currentTimeMillis()
    // The current time is part of the key, so the queue is rebuilt on every recomposition and
    // reminders whose time has passed drop out.
    val queue = remember(reminders, recurringTasks, allTasks, currentTimeMillis) {
        buildReminderQueue(
            reminders = reminders,
            recurringTasks = recurringTasks,
            allTasks = allTasks,
            nowMillis = currentTimeMillis
        )
    }

    if (queue.isEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No upcoming reminders",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        // Shows times as "14:05" or "2:05 PM", depending on the 24-hour setting.
        val formatter = remember(use24HourFormat) {
            DateTimeFormatter.ofPattern(
                if (use24HourFormat) "dd MMM yyyy @ HH:mm" else "dd MMM yyyy @ h:mm a"
            )
        }
        LazyColumn(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are prefixed "one_" or "rec_" so a reminder uuid equal to a task uuid cannot
            // collide, since LazyColumn keys must be unique.
            items(queue.size, key = { idx -> queue[idx].key }) { idx ->
                ReminderQueueItem(
                    entry = queue[idx],
                    formatter = formatter
                )
            }
        }
    }
}

private fun buildReminderQueue(
    reminders: List<TaskReminder>,
    recurringTasks: List<Task>,
    allTasks: List<Task>,
    nowMillis: Long
): List<ReminderQueueEntry> {
    // For a uuid present in both lists, associateBy keeps the last entry, so the recurringTasks
    // version wins.
    val taskById = (allTasks + recurringTasks).associateBy { it.uuid }

    // Only reminders strictly after now, and whose task is known, are kept. A reminder due exactly
    // at nowMillis is dropped.
    val oneTime = reminders
        .asSequence()
        .filter { it.notificationTime > nowMillis }
        .filter { taskById.containsKey(it.taskId) }
        .map { reminder ->
            val task = taskById[reminder.taskId]
            val title = task?.title?.takeIf { it.isNotBlank() } ?: "Reminder"
            val deadline = task?.dueDate ?: task?.reminderTime
            // For example, a reminder at 10:30 against a deadline of 10:00 is late. With no
            // dueDate or reminderTime, it is never late.
            val isLate = deadline != null && reminder.notificationTime > deadline
            ReminderQueueEntry(
                key = "one_${reminder.uuid}",
                taskId = reminder.taskId,
                title = title,
                timeMillis = reminder.notificationTime,
                isRecurring = false,
                isImportant = reminder.isImportant,
                isLate = isLate
            )
        }
        .toList()

    // This holds only repeating tasks, so non-repeating tasks never suppress anything.
    val oneTimeTaskIds = oneTime
        .asSequence()
        .mapNotNull { entry -> taskById[entry.taskId]?.takeIf { it.isRepeating }?.uuid }
        .toHashSet()

    // Repeating tasks that already have a pending one-time reminder are not listed again
    val recurring = recurringTasks
        .asSequence()
        .filter { it.remindersEnabled && it.reminderTime != null }
        .filter { it.uuid !in oneTimeTaskIds }
        .associateBy { it.uuid }
        .values
        .map { task ->
            val next = calculateNextRecurringTime(task, nowMillis)
            // Recurring entries are never marked late. Duplicate task uuids were already
            // collapsed, keeping the last one.
            ReminderQueueEntry(
                key = "rec_${task.uuid}",
                taskId = task.uuid,
                title = task.title.takeIf { it.isNotBlank() } ?: "Recurring reminder",
                timeMillis = next,
                isRecurring = true,
                isImportant = task.isImportantReminder,
                isLate = false
            )
        }

    // sortedBy is stable, so when times are equal, one-time entries stay ahead of recurring ones.
    return (oneTime + recurring).sortedBy { it.timeMillis }
}
