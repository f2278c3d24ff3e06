/*
 * Shows the user's recurring tasks as a list, with an empty-state message when there are none. The
 * list and its settings come from the view model's flows, read as Compose state. An effect
 * re-opens completed repeating tasks whenever `shouldRecordRecurringCompletion` reports that a new
 * completion may be recorded. Toggling a task builds an updated copy, which may extend its
 * completion history and advance its reminder, and sends it to `updateTask`. Reorder mode moves
 * items within a local list and saves the whole order through `saveRecurringTaskOrder` when a move
 * finishes.
 */
package com.jalnodor.anchor.ui.screen

import android.util.Log
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.util.advanceRecurringReminder
import com.jalnodor.anchor.domain.util.hasCompletionInCurrentLogicalDay
import com.jalnodor.anchor.domain.util.shouldRecordRecurringCompletion
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import java.time.LocalDateTime
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun RecurringTasksScreen(
    viewModel: TaskViewModel,
    onAddTask: () -> Unit,
    onStatsTask: (Task) -> Unit
) {
    val tasks by viewModel.recurringTasks.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val allReminders by viewModel.allReminders.collectAsState()
    // With `startDayAtThreeAm` on, times before 03:00 count as the previous day, so 02:30 on the
    // 5th yields the 4th. The value is keyed only on `settings`, so it is not recomputed as the
    // clock passes while settings stay unchanged.
    val today = remember(settings) {
        val now = LocalDateTime.now()
        if (settings?.startDayAtThreeAm == true && now.hour < 3) now.minusDays(1) else now
    }
    var reorderMode by remember { mutableStateOf(false) }
    // Local copy that the list actually renders, so reordering can rearrange items without writing
    // to the view model on every step.
    var editableTasks by remember { mutableStateOf(emptyList<Task>()) }

    // Outside reorder mode, the local list mirrors `tasks` sorted by `orderIndex`. While
    // reordering, new `tasks` emissions are not copied in, so local moves are not overwritten; the
    // mirror resumes when the mode is switched off.
    LaunchedEffect(tasks, reorderMode) {
        if (!reorderMode) {
            editableTasks = tasks.sortedBy { it.orderIndex }
        }
    }

    // Re-runs whenever the task list or the three-o'clock setting changes. Only tasks that are
    // both completed and repeating are checked, and each one the helper approves is reset to an
    // open, `ACTIVE` task with no `completedDate`.
    LaunchedEffect(tasks, settings?.startDayAtThreeAm) {
        // Same three-hour shift as `today` above, passed to the helpers as whole hours.
        val offsetHours = if (settings?.startDayAtThreeAm == true) 3 else 0
        val now = System.currentTimeMillis()
        tasks
            .filter { task -> task.isCompleted && task.isRepeating }
            .forEach { task ->
                if (shouldRecordRecurringCompletion(task, now, offsetHours)) {
                    viewModel.updateTask(
                        task.copy(
                            completedDate = null,
                            isCompleted = false,
                            status = Status.ACTIVE
                        )
                    )
                }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Recurring tasks") },
                actions = {
                    IconButton(onClick = { reorderMode = !reorderMode }) {
                        Icon(
                            imageVector = Icons.Default.SwapVert,
                            contentDescription = if (reorderMode) "Done reordering" else "Reorder tasks"
                        )
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onAddTask,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add Task")
            }
        }
    ) { padding ->
        if (tasks.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No recurring tasks set",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // The key folds completion and reminder fields in beside `uuid`, so a toggled task
            // gets a new key and is treated as a new item rather than an updated one. The `uuid`
            // keeps keys distinct between tasks.
            items(
                editableTasks,
                key = {
                    "${it.uuid}|${it.reminderTime}|${it.isCompleted}|${it.completedDate}|${it.completionHistory}"
                }
            ) { task ->
                Box(
                    modifier = Modifier.animateItem(
                        placementSpec = tween(durationMillis = 200)
                    )
                ) {
                    // The earliest `notificationTime` among this task's reminders not yet
                    // notified, or null if none remain.
                    val nextReminder = allReminders
                        .filter { it.taskId == task.uuid && !it.isNotified }
                        .minByOrNull { it.notificationTime }
                    TaskItem(
                        task = task,
                        categories = categories,
                        groups = groups,
                        today = today,
                        nextReminder = nextReminder,
                        use24HourFormat = settings?.use24HourFormat ?: true,
                        onToggle = { toToggle ->
                            val now = System.currentTimeMillis()
                            val offsetHours = if (settings?.startDayAtThreeAm == true) 3 else 0
                            val shouldRecordCompletion = shouldRecordRecurringCompletion(toToggle, now, offsetHours)
                            val updatedHistory = if (!toToggle.isCompleted && shouldRecordCompletion) {
                                listOf(toToggle.completionHistory, now.toString())
                                    .filter { it.isNotBlank() }
                                    .joinToString(",")
                            } else {
                                // Un-completing, or a completion the helper rejects, leaves the
                                // history as it was.
                                toToggle.completionHistory
                            }
                            val shouldAdvanceReminder =
                                !toToggle.isCompleted &&
                                toToggle.isRepeating &&
                                toToggle.remindersEnabled &&
                                toToggle.reminderTime != null &&
                                !hasCompletionInCurrentLogicalDay(toToggle, now, offsetHours)
                            val updatedReminderTime = if (shouldAdvanceReminder) {
                                // `reminderTime` is non-null here because the condition above
                                // requires it.
                                advanceRecurringReminder(
                                    currentReminderTime = toToggle.reminderTime!!,
                                    frequency = toToggle.recurrenceFrequency,
                                    interval = toToggle.recurrenceInterval
                                )
                            } else {
                                toToggle.reminderTime
                            }
                            val updated = toToggle.copy(
                                completedDate = if (toToggle.isCompleted) null else now,
                                isCompleted = !toToggle.isCompleted,
                                reminderTime = updatedReminderTime,
                                status = if (toToggle.isCompleted) Status.ACTIVE else Status.COMPLETED,
                                completionHistory = updatedHistory
                            )
                            Log.d(
                                "RecurringToggle",
                                "toggle task=${toToggle.uuid} fromCompleted=${toToggle.isCompleted} " +
                                    "toCompleted=${updated.isCompleted} toStatus=${updated.status} " +
                                    "hasReminder=${nextReminder != null}"
                            )
                            viewModel.updateTask(updated)
                        },
                        onTaskClick = onStatsTask,
                        allowRecurringToggle = true,
                        reorderMode = reorderMode,
                        onMoveTask = { movingTask, delta ->
                            if (delta == 0) return@TaskItem
                            val direction = if (delta > 0) 1 else -1
                            val currentIndex = editableTasks.indexOfFirst { it.uuid == movingTask.uuid }
                            if (currentIndex == -1) return@TaskItem
                            val targetIndex = (currentIndex + direction).coerceIn(0, editableTasks.lastIndex)
                            if (targetIndex == currentIndex) return@TaskItem
                            val newList = editableTasks.toMutableList()
                            newList.add(targetIndex, newList.removeAt(currentIndex))
                            editableTasks = newList
                        },
                        onMoveFinished = {
                            viewModel.saveRecurringTaskOrder(editableTasks.map { it.uuid })
                        }
                    )
                }
            }
            }
        }
    }
}
