/*
 * Builds the app's root Compose UI: a three-tab bottom bar and a content area chosen from the
 * `currentScreen` and `currentTab` strings held by `TaskViewModel`. Taps and screen callbacks call
 * the view model's navigate and save methods, and the next recomposition picks the matching
 * screen. Reminders added while editing a task stay in a local `pendingReminders` list until the
 * task is saved. Stored reminders are collected from the repository into `taskReminders`. The
 * edit-task and edit-reminder branches both read and update these two lists, so a change made on
 * one screen shows on the other.
 */
package com.jalnodor.anchor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalnodor.anchor.domain.model.Priority
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.ui.screen.EditReminderScreen
import com.jalnodor.anchor.ui.screen.EditTaskScreen
import com.jalnodor.anchor.ui.screen.RecurringTaskStatsScreen
import com.jalnodor.anchor.ui.screen.RecurringTasksScreen
import com.jalnodor.anchor.ui.screen.SettingsScreen
import com.jalnodor.anchor.ui.screen.TaskListScreen
import com.jalnodor.anchor.ui.theme.TaskManagementAppTheme
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import java.util.UUID

/**
 * Both reminder lists are remembered here, at the root, rather than inside `EditTaskScreen`. That
 * lets them outlive a switch from `edit_task` to `edit_reminder` and back, because this composable
 * stays in composition while only the inner `when` branch changes.
 */
@Composable
fun TaskManagementApp(
    viewModel: TaskViewModel,
    onShowPermissions: () -> Unit = {}
) {
    // State to hold temporary reminders while creating/editing a task
    var pendingReminders by remember { mutableStateOf<List<TaskReminder>>(emptyList()) }
    // Holds the stored reminders of the task being edited. The `LaunchedEffect` in the `edit_task`
    // branch fills it, and `EditTaskScreen` reads it on demand through `onGetReminders`.
    var taskReminders by remember { mutableStateOf<List<TaskReminder>>(emptyList()) }
    
    // Observe settings for theme
    val settings by viewModel.settings.collectAsState()
    // While settings are still null, the theme falls back to "system", and the settings reads
    // further down fall back the same way.
    val themeMode = settings?.themeMode ?: "system"
    
    // The theme wraps the whole scaffold, so a change to `themeMode` in settings restyles every
    // screen on the next recomposition.
    TaskManagementAppTheme(themeMode = themeMode) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Each tab sets the tab and then resets the screen to "list". Tapping a tab
                    // while on a nested screen such as `edit_task` or `recurring_stats` therefore
                    // always lands on that tab's list.
                    NavigationBarItem(
                        selected = viewModel.currentTab == "tasks",
                        onClick = { 
                            viewModel.setTab("tasks")
                            viewModel.navigateToList()
                        },
                        icon = { Icon(Icons.Default.Assignment, contentDescription = "Tasks") },
                        label = { Text("Tasks") }
                    )
                    // A tab counts as selected only by string equality with `currentTab`, so a
                    // value other than the three literals used here highlights no tab.
                    NavigationBarItem(
                        selected = viewModel.currentTab == "recurring",
                        onClick = { 
                            viewModel.setTab("recurring")
                            viewModel.navigateToList()
                        },
                        icon = { Icon(Icons.Default.Repeat, contentDescription = "Recurring") },
                        label = { Text("Recurring") }
                    )
                    // The settings tab also goes through `navigateToList`, because its content is
                    // chosen by `currentTab` inside the "list" branch rather than being a screen
                    // of its own.
                    NavigationBarItem(
                        selected = viewModel.currentTab == "settings",
                        onClick = { 
                            viewModel.setTab("settings")
                            viewModel.navigateToList()
                        },
                        icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                        label = { Text("Settings") }
                    )
                }
            },
            contentWindowInsets = WindowInsets.navigationBars // Handle bottom inset
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = padding.calculateBottomPadding()),
                contentAlignment = Alignment.TopStart
            ) {
                // The handled screens are "list", "edit_task", "edit_reminder" and
                // "recurring_stats". Any other value matches no branch and leaves the Box empty.
                when (viewModel.currentScreen) {
                    "list" -> {
                        // On the "list" screen, the tab decides which list is shown. An unknown
                        // tab falls back to a task list whose add and click callbacks do nothing.
                        when (viewModel.currentTab) {
                            "tasks" -> {
                                // A blank one-off task is placed in the currently selected group.
                                // Nothing is stored until onUpdateTask runs.
                                TaskListScreen(
                                    viewModel = viewModel,
                                    onAddTask = {
                                        val newTask = Task(
                                            uuid = UUID.randomUUID().toString(),
                                            title = "",
                                            description = "",
                                            groupId = viewModel.selectedTaskGroupId,
                                            dueDate = null,
                                            priority = Priority.MEDIUM,
                                            isCompleted = false,
                                            isRepeating = false,
                                            status = Status.ACTIVE
                                        )
                                        viewModel.navigateToEditTask(newTask)
                                    },
                                    onTaskClick = { task ->
                                        viewModel.navigateToEditTask(task)
                                    }
                                )
                            }
                            "recurring" -> {
                                // A new recurring task defaults to Daily, interval 1, reminders on. It exists
                                // only in memory until saved. Tapping a row opens stats, not the
                                // editor.
                                RecurringTasksScreen(
                                    viewModel = viewModel,
                                    onAddTask = {
                                        val newTask = Task(
                                            uuid = UUID.randomUUID().toString(),
                                            title = "",
                                            description = "",
                                            groupId = null,
                                            dueDate = null,
                                            priority = Priority.MEDIUM,
                                            isCompleted = false,
                                            isRepeating = true,
                                            recurrenceFrequency = "Daily",
                                            recurrenceInterval = 1,
                                            remindersEnabled = true,
                                            status = Status.ACTIVE
                                        )
                                        viewModel.navigateToEditTask(newTask)
                                    },
                                    onStatsTask = { task ->
                                        viewModel.navigateToRecurringStats(task)
                                    }
                                )
                            }
                            "settings" -> {

                                // `onShowPermissions` is passed down only to the settings screen
                                // and is not called anywhere else in this composable.
                                SettingsScreen(viewModel = viewModel, onShowPermissions = onShowPermissions)
                            }
                            else -> TaskListScreen(viewModel = viewModel, onAddTask = {}, onTaskClick = {}) // Fallback
                        }
                    }
                    "edit_task" -> {
                        // Without a current task id, the lambda returns early and the content area
                        // stays blank.
                        viewModel.currentTaskId ?: return@Box
                        
                        // The flow gives the stored copy of the task. When it yields null, for
                        // example for a new task that has not been saved yet, the in-memory
                        // `currentTask` is shown instead. If both are null, nothing is drawn.
                        val task by viewModel.currentTaskFlow.collectAsState()
                        val displayTask = task ?: viewModel.currentTask ?: return@Box
                        
                        val repository = viewModel.repository
                        
                        // Reset pending reminders if we navigated to a different task
                        // This prevents new reminders from one task appearing in another
                        if (pendingReminders.isNotEmpty() && pendingReminders.any { it.taskId != displayTask.uuid }) {
                            // If the pending list holds reminders for task A and task B is now
                            // open, `any()` finds a mismatching `taskId` and clears the list. A
                            // single mismatching entry is enough to drop every pending reminder.
                            pendingReminders = emptyList()
                        }
                        
                        // Keyed on the task uuid, so opening another task cancels the old
                        // collection and starts a new one. Leaving this branch, for example to
                        // `edit_reminder`, also cancels it, and it restarts on return.
                        LaunchedEffect(displayTask.uuid) {
                            // Every emission replaces `taskReminders` as a whole, so deletions and
                            // edits made in the database show up here without being merged by
                            // hand.
                            repository.getRemindersForTask(displayTask.uuid).collect { reminders ->
                                taskReminders = reminders
                            }
                        }
                        
                        // Only unsaved reminders go in pendingReminders. Stored ones are read through the
                        // onGetReminders lambda, so the screen gets the latest value each time it
                        // asks.
                        EditTaskScreen(
                            task = displayTask,
                            pendingReminders = pendingReminders,
                            quickReminderIntervals = settings?.quickReminderIntervals ?: emptyList(),
                            use24HourFormat = settings?.use24HourFormat ?: true,
                            onBack = {
                                // Clear pending state on back navigation
                                pendingReminders = emptyList()
                                viewModel.navigateToList()
                            },
                            onUpdateTask = { taskToSave, currentPendingReminders ->
                                viewModel.saveOrUpdateTask(taskToSave, currentPendingReminders)
                                // Clear pending state after save
                                pendingReminders = emptyList()
                            },
                            onEditReminder = { reminder ->
                                viewModel.navigateToEditReminder(displayTask, reminder)
                            },
                            onAddReminder = { newReminder ->
                                // Quick Reminder: add to local state only, without saving
                                pendingReminders = pendingReminders + newReminder
                            },
                            onDeleteReminder = { reminder ->
                                viewModel.deleteReminder(reminder)
                                pendingReminders = pendingReminders.filter { it.uuid != reminder.uuid }
                            },
                            onGetReminders = { taskReminders },
                            onUpdateReminder = { updatedReminder ->
                                // Update pending reminder (immediate local update)
                                val index = pendingReminders.indexOfFirst { it.uuid == updatedReminder.uuid }
                                if (index >= 0) {
                                    // A copy is made and reassigned because changing the existing
                                    // list in place would not replace the state value, so nothing
                                    // would recompose. For example, with pending list [r1, r2] and
                                    // an update to r2, the result is a new list [r1, r2'].
                                    val newList = pendingReminders.toMutableList()
                                    newList[index] = updatedReminder
                                    pendingReminders = newList
                                } else {
                                    // Not in pendingReminders, so it's an existing reminder - save to DB
                                    viewModel.updateReminder(updatedReminder)
                                }
                            },
                            onDeleteTask = { taskToDelete ->
                                viewModel.deleteTask(taskToDelete)
                            }
                        )
                    }
                    "edit_reminder" -> {
                        // This screen needs both the reminder and its task from the view model. If
                        // either one is null, nothing is drawn.
                        val reminder = viewModel.currentReminder ?: return@Box
                        val task = viewModel.currentTask ?: return@Box
                        
                        // Going back calls `navigateToEditTask` with the same task. The remembered
                        // `pendingReminders` are still there, so unsaved quick reminders reappear
                        // in the editor.
                        EditReminderScreen(
                            reminder = reminder,
                            task = task,
                            use24HourFormat = settings?.use24HourFormat ?: true,
                            onBack = { 
                                viewModel.navigateToEditTask(task)
                            },
                            onUpdateReminder = { savedReminder ->
                                // Keep a pending copy in sync, then persist the reminder
                                val index = pendingReminders.indexOfFirst { it.uuid == savedReminder.uuid }
                                if (index >= 0) {
                                    // The pending copy is replaced so the editor shows the new
                                    // values when the user returns. Unlike `onUpdateReminder` in
                                    // the editor, this path calls `saveOrUpdateReminder` whether
                                    // or not the reminder was pending.
                                    val newList = pendingReminders.toMutableList()
                                    newList[index] = savedReminder
                                    pendingReminders = newList
                                }
                                viewModel.saveOrUpdateReminder(savedReminder)
                            },
                            onDeleteReminder = { deletedReminder ->
                                viewModel.deleteReminder(deletedReminder)
                                // Also remove from local lists
                                taskReminders = taskReminders.filter { it.uuid != deletedReminder.uuid }
                                pendingReminders = pendingReminders.filter { it.uuid != deletedReminder.uuid }
                            }
                        )
                    }
                    "recurring_stats" -> {
                         // This uses the same guard as the edit-task branch: no task id means a
                         // blank content area.
                         viewModel.currentTaskId ?: return@Box
                         // This reads the same flow-then-`currentTask` fallback as the editor, but
                         // a missing task shows a spinner instead of returning early.
                         val task by viewModel.currentTaskFlow.collectAsState()
                         val displayTask = task ?: viewModel.currentTask

                         // A null task here is treated as still loading. The spinner stays until
                         // either the flow emits a task or `currentTask` is set.
                         if (displayTask == null) {
                             Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                 CircularProgressIndicator()
                             }
                         } else {
                             // Pausing does two things. It saves the change through
                             // `setRecurringReminderPaused`, and it also writes a copy into
                             // `currentTask` so the fallback path reflects it at once. For
                             // example, `paused = true` stores a copy with `remindersEnabled =
                             // false`.
                             RecurringTaskStatsScreen(
                                viewModel = viewModel,
                                currentTask = displayTask,
                                use24HourFormat = settings?.use24HourFormat ?: true,
                                onBack = { viewModel.navigateToList() },
                                onEditTask = { t ->
                                    viewModel.navigateToEditTask(t)
                                },
                                onTogglePauseRecurringReminder = { t, paused ->
                                    viewModel.setRecurringReminderPaused(t, paused)
                                    viewModel.currentTask = t.copy(remindersEnabled = !paused)
                                }
                             )
                         }
                    }
                }
            }
        }
    }
}
