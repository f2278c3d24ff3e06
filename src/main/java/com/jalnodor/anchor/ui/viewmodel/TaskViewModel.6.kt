package com.jalnodor.anchor.ui.viewmodel

import android.app.NotificationManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.scheduler.NotificationScheduler
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TaskViewModel(
    val repository: TaskRepository,
    private val scheduler: NotificationScheduler,
    private val settings: StateFlow<AppSettings>
) : ViewModel() {

    /**
     * Existing tasks are updated in place and keep their orderIndex and groupId. Only new tasks
     * are given an order and a group.
     */
    fun saveOrUpdateTask(task: Task, newReminders: List<TaskReminder>) {
        viewModelScope.launch {
            val existingTask = repository.getTaskByIdSync(task.uuid)
            var finalTask = task

            if (existingTask != null) {
                repository.updateTask(task)
            } else {
                // New task: assign TaskGroup if non-repeating
                if (!task.isRepeating && task.groupId.isNullOrBlank()) {
                    finalTask = task.copy(groupId = selectedTaskGroupId)
                }

                val maxOrder = if (!finalTask.isRepeating) {
                    // Non-repeating and repeating tasks keep separate order sequences. If the
                    // existing orders are 0, 1 and 4, the new task gets 5. With no tasks, -1 + 1
                    // gives 0.
                    repository.getTasksSync().filter { !it.isRepeating }.maxOfOrNull { it.orderIndex } ?: -1
                } else {
                    repository.getRepeatingTasksSync().maxOfOrNull { it.orderIndex } ?: -1
                }
                val newTask = finalTask.copy(orderIndex = maxOrder + 1)
                finalTask = newTask
                repository.insertTask(finalTask)
            }

            newReminders.forEach { reminder ->
                val reminderToInsert = if (reminder.taskId == finalTask.uuid) {
                    reminder
                } else {
                    reminder.copy(taskId = finalTask.uuid)
                }
                repository.insertReminder(reminderToInsert)
            }

            // Reschedule alarms
            if (!finalTask.isRepeating) {
                if (finalTask.status == Status.ACTIVE) {
                    scheduleTaskReminders(finalTask)
                } else {
                    // Alarms are cancelled before the reminder rows are deleted, because
                    // cancelTaskReminders reads those rows to find what to cancel. Reversing the
                    // order would leave the alarms scheduled.
                    cancelTaskReminders(finalTask)
                    repository.deleteRemindersByTask(finalTask.uuid)
                }
            } else {
                val appSettings = repository.getAppSettingsSync()
                // If rule is no longer active, ensure we clean up any alarms and active notifications
                if (finalTask.status != Status.ACTIVE) {
                    scheduler.cancelRecurringSnoozeReminder(finalTask)
                    cancelTaskReminders(finalTask)
                    repository.deleteRemindersByTask(finalTask.uuid)
                    clearTaskNotifications(finalTask.uuid)
                }

                if (finalTask.remindersEnabled) {
                    scheduler.scheduleRecurringReminder(
                        finalTask,
                        appSettings.importantVibrationIntervalMs,
                        appSettings.importantVibrationDurationMs,
                        appSettings.importantDoublePulseEnabled,
                        appSettings.importantDoublePulseGapMs,
                        appSettings.vibrationPattern,
                        appSettings.alarmDuration
                    )
                } else {
                    scheduler.cancelRecurringReminder(finalTask)
                }
            }
        }
    }

    suspend fun scheduleTaskReminders(task: Task) {
        val reminders = repository.getRemindersForTaskSync(task.uuid)
        val appSettings = repository.getAppSettingsSync()
        reminders.forEach { reminder ->
            // If task is important, it should ALWAYS be an important reminder
            val reminderToSchedule = if (task.isImportantReminder && !reminder.isImportant) {
                reminder.copy(isImportant = true)
            } else {
                reminder
            }
            
            scheduler.scheduleReminder(
                task,
                reminderToSchedule,
                appSettings.importantVibrationIntervalMs,
                appSettings.importantVibrationDurationMs,
                appSettings.importantDoublePulseEnabled,
                appSettings.importantDoublePulseGapMs,
                appSettings.vibrationPattern,
                appSettings.alarmDuration
            )
        }
        // Repeating tasks also get their recurring reminder, in addition to any one-off reminders
        // stored for them.
        if (task.isRepeating) {
            scheduler.scheduleRecurringReminder(
                task,
                appSettings.importantVibrationIntervalMs,
                appSettings.importantVibrationDurationMs,
                appSettings.importantDoublePulseEnabled,
                appSettings.importantDoublePulseGapMs,
                appSettings.vibrationPattern,
                appSettings.alarmDuration
            )
        }
    }
    
    private suspend fun cancelTaskReminders(task: Task) {
        val reminders = repository.getRemindersForTaskSync(task.uuid)
        reminders.forEach { reminder ->
             scheduler.cancelReminder(reminder)
        }
    }
    
    private fun clearTaskNotifications(taskId: String) {
        val context = repository.context
        // If the notification service is unavailable, nothing is cleared.
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        
        // Notification IDs for a task are derived from the hash of its ID.
        val baseId = taskId.hashCode()
        
        // Clear the base notification and up to 32 following IDs for this task
        notificationManager.cancel(baseId)
        // Clears 33 IDs in all: the base ID plus offsets 1 through 32. Int addition wraps, so a
        // hash near Int.MAX_VALUE continues at negative IDs rather than failing.
        for (i in 1..32) {
            notificationManager.cancel(baseId + i)
        }
    }
}
