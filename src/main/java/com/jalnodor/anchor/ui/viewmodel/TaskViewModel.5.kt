package com.jalnodor.anchor.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.scheduler.NotificationScheduler
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TaskViewModel(
    val repository: TaskRepository,
    private val scheduler: NotificationScheduler
) : ViewModel() {

    // Update important vibration config
    fun updateImportantVibrationConfig(intervalMs: Int, durationMs: Int, pattern: String) {
        viewModelScope.launch {
            repository.updateImportantVibrationConfig(intervalMs, durationMs, pattern)
        }
    }

    // Update alarm duration
    fun updateAlarmDuration(duration: Int) {
        viewModelScope.launch {
            repository.setAlarmDuration(duration)
        }
    }

    // Update important snooze duration
    fun updateImportantSnoozeMinutes(minutes: Int) {
        viewModelScope.launch {
            repository.setImportantSnoozeMinutes(minutes)
        }
    }

    // Set auto-launch configuration status
    fun setAutoLaunchConfigured(configured: Boolean) {
        viewModelScope.launch {
            repository.setAutoLaunchConfigured(configured)
        }
    }

    /**
     * Lazily starts collecting on first read and keeps going for the life of viewModelScope. Until
     * the first value arrives, readers see a default AppSettings().
     */
    val settings: StateFlow<AppSettings> = repository.appSettings
        .stateIn(viewModelScope, SharingStarted.Lazily, AppSettings())

    // TASKS
    val tasks: StateFlow<List<Task>> = repository.getAllTasks()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val nonRecurringTasks: StateFlow<List<Task>> = repository.getNonRecurringTasks()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val completedTasks: StateFlow<List<Task>> = repository.getCompletedTasks()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val nonRecurringCompletedTasks: StateFlow<List<Task>> = repository.getNonRecurringCompletedTasks()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val recurringTasks: StateFlow<List<Task>> = repository.getRecurringTasks()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    

    /**
     * Each call builds a new StateFlow tied to viewModelScope, so calling it again (for example on
     * recomposition) starts another collector each time.
     */
    val tasksByStatus: (Status) -> StateFlow<List<Task>> = { status ->
        repository.getTasksByStatus(status)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    }
    
    val tasksByCategory: (String) -> StateFlow<List<Task>> = { categoryId ->
        repository.getTasksByCategory(categoryId)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    }
    
    val tasksByGroup: (String) -> StateFlow<List<Task>> = { groupId ->
        repository.getTasksByGroup(groupId)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    }
    
    // CATEGORIES
    val categories: StateFlow<List<TaskCategory>> = repository.categories
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    
    // TASK GROUPS
    val groups: StateFlow<List<TaskGroup>> = repository.groups
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    
    // Currently selected task group
    var selectedTaskGroupId by mutableStateOf<String?>(null)
        /**
         * Only setSelectedTaskGroup can change this. Null means no group is selected.
         */
        private set

    fun setSelectedTaskGroup(groupId: String?) {
        selectedTaskGroupId = groupId
    }

    // REMINDERS
    val reminders: StateFlow<List<TaskReminder>> = repository.reminders
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val activeReminders: StateFlow<List<TaskReminder>> = repository.getActiveReminders()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val allReminders: StateFlow<List<TaskReminder>> = repository.getAllReminders()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    
    /** Add a new task */
    fun addTask(task: Task) {
        viewModelScope.launch {
            // Auto-assign to focus group if task is marked as focus
            val taskToInsert = if (task.isFocus) {
                // A focus task is always stored under the "__focus__" group, replacing any groupId
                // the caller set.
                task.copy(groupId = "__focus__")
            } else {
                task
            }
            // The returned uuid replaces the one on the passed task, so reminders are scheduled
            // against the stored row's id.
            val uuid = repository.addTask(taskToInsert)
            // Use the actual UUID from insertion
            val actualTask = taskToInsert.copy(uuid = uuid)
            
            // Only create reminder for non-recurring tasks
            if (!actualTask.isRepeating) {
                // Non-recurring tasks go through scheduleTaskReminders no matter what
                // remindersEnabled is set to.
                scheduleTaskReminders(actualTask)
            } else {
                // For recurring tasks, handle reminder logic directly
                if (actualTask.remindersEnabled) {
                    // Settings are read once at insert time, so later changes to vibration or
                    // alarm settings do not alter this schedule.
                    val settings = repository.getAppSettingsSync()
                    scheduler.scheduleRecurringReminder(
                        actualTask,
                        settings.importantVibrationIntervalMs,
                        settings.importantVibrationDurationMs,
                        settings.importantDoublePulseEnabled,
                        settings.importantDoublePulseGapMs,
                        settings.vibrationPattern,
                        settings.alarmDuration
                    )
                } else {
                    // Cancelling when reminders are off means no recurring reminder keyed to this
                    // task is left scheduled.
                    scheduler.cancelRecurringReminder(actualTask)
                }
            }
        }
    }
    
    /** Update an existing task */
    fun updateTask(task: Task) {
        viewModelScope.launch {
            // The task is saved before any reminders change, so reminder work always sees the
            // saved state.
            repository.updateTask(task)
            // Handle reminder logic for both recurring and non-recurring tasks
            if (!task.isRepeating) {
                if (task.status == Status.ACTIVE) {
                    scheduleTaskReminders(task)
                } else {
                    // Order matters: scheduled alarms are cancelled, then reminder rows deleted,
                    // then shown notifications cleared, so nothing fires or stays on screen for an
                    // inactive task.
                    cancelTaskReminders(task)
                    repository.deleteRemindersByTask(task.uuid)
                    clearTaskNotifications(task.uuid)
                }
            } else {
                // Handle recurring task reminder logic
                val settings = repository.getAppSettingsSync()
                // A recurring task that is no longer active loses its snooze, pending reminders
                // and notifications, but the remindersEnabled check below still runs for it.
                if (task.status != Status.ACTIVE) {
                    scheduler.cancelRecurringSnoozeReminder(task)
                    // Cancel all scheduled and active reminders for this task
                    cancelTaskReminders(task)
                    // Delete all reminders from database
                    repository.deleteRemindersByTask(task.uuid)
                    // Clear any active notifications for this task
                    clearTaskNotifications(task.uuid)
                }
                // This runs for every recurring task, inactive ones included, so remindersEnabled
                // alone decides whether the recurring reminder stays scheduled.
                if (task.remindersEnabled) {
                    scheduler.scheduleRecurringReminder(
                        task,
                        settings.importantVibrationIntervalMs,
                        settings.importantVibrationDurationMs,
                        settings.importantDoublePulseEnabled,
                        settings.importantDoublePulseGapMs,
                        settings.vibrationPattern,
                        settings.alarmDuration
                    )
                } else {
                    scheduler.cancelRecurringReminder(task)
                }
            }
        }
    }
    
    /** Delete a task */
    fun deleteTask(task: Task) {
        viewModelScope.launch {
            // Alarms are cancelled before any rows are deleted, so a reminder cannot fire for a
            // task that is already gone.
            cancelTaskReminders(task)
            
            // Cancel recurring reminders if the task is recurring
            if (task.isRepeating) {
                // A recurring task also has a recurring reminder and a snooze reminder, and both
                // need cancelling on their own.
                scheduler.cancelRecurringReminder(task)
                scheduler.cancelRecurringSnoozeReminder(task)
            }
            
            // Delete associated reminders first
            repository.deleteRemindersByTask(task.uuid)
            
            // The task row is deleted last, after its reminder rows have been removed.
            repository.deleteTask(task)
        }
    }
    
}
