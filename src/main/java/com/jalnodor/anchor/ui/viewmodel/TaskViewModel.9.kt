package com.jalnodor.anchor.ui.viewmodel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.receiver.NotificationReceiver
import com.jalnodor.anchor.scheduler.NotificationScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * ViewModel for tasks; includes debug actions that post test normal, important
 * and recurring reminders and force notifications directly.
 */
class TaskViewModel(
    val repository: TaskRepository,
    private val scheduler: NotificationScheduler
) : ViewModel() {

    /**
     * Starts with default AppSettings; the test methods read settings from the repository, not
     * from this flow.
     */
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Stores a non-important test task and reminder and schedules them 10 seconds ahead through
     * the normal scheduler path.
     */
    fun testNormalNotification() {
        viewModelScope.launch {
            android.util.Log.d("TaskViewModel", "testNormalNotification() called")
            
            // Get app settings
            val settings = repository.getAppSettingsSync()
            
            // Create a test task
            val testTask = Task(
                title = "Test Normal Reminder",
                description = "This is a test of the normal notification path",
                isImportant = false
            )
            
            // Insert task
            repository.insertTask(testTask)
            
            // Schedule a reminder 10 seconds from now
            val reminderTime = System.currentTimeMillis() + 10000 // 10 seconds
            // The reminder time is now plus 10000 ms, so the reminder falls due 10 seconds after
            // this runs.
            val reminder = TaskReminder(
                taskId = testTask.uuid,
                reminderTime = reminderTime,
                isImportant = false
            )
            // The reminder is saved before scheduling so the stored row exists when the alarm
            // fires about 10 seconds later.
            repository.insertReminder(reminder)
            
            // Schedule the reminder
            scheduler.scheduleReminder(
                testTask,
                reminder,
                vibrationIntervalMs = settings.importantVibrationIntervalMs,
                vibrationDurationMs = settings.importantVibrationDurationMs,
                doublePulseEnabled = settings.importantDoublePulseEnabled,
                doublePulseGapMs = settings.importantDoublePulseGapMs,
                vibrationPattern = settings.vibrationPattern,
                alarmDurationSeconds = settings.alarmDuration
            )
            
            android.util.Log.d("TaskViewModel", "Scheduled normal reminder in 10 seconds for task ${testTask.uuid}, reminder=${reminder.uuid}")
        }
    }

    /**
     * Builds and posts a notification directly on the current channel, without storing a task or
     * going through the scheduler or receiver.
     */
    fun forceNormalNotificationNow() {
        viewModelScope.launch {
            val appContext = repository.getContext()
            try {
                // Notification channels exist only from Android 8.0 (API 26). Creating a channel
                // that already exists is harmless, but its importance is not raised afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager = appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = NotificationChannel(
                        "task_reminders_v2",
                        "Task Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Notifications for task reminders"
                        enableVibration(true)
                        enableLights(true)
                    }
                    manager.createNotificationChannel(channel)
                }

                val notification = NotificationCompat.Builder(appContext, "task_reminders_v2")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("[FORCE LOCAL] Normal Notification")
                    .setContentText("Direct NotificationManager path")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build()

                // The fixed id 990001 means each call replaces the earlier forced notification
                // rather than stacking another one.
                NotificationManagerCompat.from(appContext).notify(990001, notification)
                android.util.Log.e("TaskViewModel", "Force local notification posted")
            } catch (e: Exception) {
                android.util.Log.e("TaskViewModel", "Force local notification failed: ${e.message}", e)
            }
        }
    }

    fun forceNormalViaReceiverNow() {
        viewModelScope.launch {
            val appContext = repository.getContext()
            try {
                // Create and persist a task/reminder for the receiver to handle
                val task = Task(
                    title = "Force Receiver Now",
                    description = "PendingIntent.send direct receiver path",
                    isImportant = false
                )
                // The task and reminder are stored before the broadcast so the receiver can look
                // them up by TASK_ID and REMINDER_ID.
                repository.insertTask(task)

                val reminder = TaskReminder(
                    taskId = task.uuid,
                    reminderTime = System.currentTimeMillis(),
                    isImportant = false
                )
                repository.insertReminder(reminder)

                // The explicit class targets NotificationReceiver directly, so the broadcast
                // reaches it even though the action string alone would not be delivered to a
                // manifest receiver on newer Android versions.
                val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
                    setClass(appContext, NotificationReceiver::class.java)
                    putExtra("TASK_ID", task.uuid)
                    putExtra("TASK_TITLE", task.title)
                    putExtra("TASK_DESCRIPTION", task.description)
                    putExtra("IS_IMPORTANT", false)
                    putExtra("NOTIFICATION_COUNT", 1)
                    putExtra("VIBRATION_INTERVAL_MS", 250)
                    putExtra("VIBRATION_DURATION_MS", 120)
                    putExtra("DOUBLE_PULSE_ENABLED", false)
                    putExtra("DOUBLE_PULSE_GAP_MS", 120)
                    // The extras carry fixed values instead of the stored settings; an empty
                    // pattern and a 30-second alarm duration are sent regardless of what the user
                    // has configured.
                    putExtra("VIBRATION_PATTERN", "")
                    putExtra("FORCE_DEBUG_NOTIFY", true)
                    putExtra("ALARM_DURATION", 30)
                    putExtra("REMINDER_ID", reminder.uuid)
                }

                val receiverFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                // Request code 990002 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent and overwrite its extras with the newest task and reminder ids.
                // FLAG_IMMUTABLE is required for PendingIntents created on Android 12 and later.
                val receiverPi = PendingIntent.getBroadcast(appContext, 990002, intent, receiverFlags)

                // send() only dispatches the broadcast; the receiver runs later and its failures
                // are not seen by this catch block.
                receiverPi.send()
                android.util.Log.e("TaskViewModel", "Force receiver PendingIntent.send() dispatched task=${task.uuid} reminder=${reminder.uuid}")

                // Also post a fallback notification directly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager = appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = NotificationChannel(
                        "task_reminders_v2",
                        "Task Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Notifications for task reminders"
                        enableVibration(true)
                        enableLights(true)
                    }
                    manager.createNotificationChannel(channel)
                }
                // This posts even when the broadcast succeeds, so one call can show both this
                // notification and whatever the receiver posts; the separate id 990003 keeps the
                // two from replacing each other.
                val fallbackNotification = NotificationCompat.Builder(appContext, "task_reminders_v2")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("[FORCE RX FALLBACK] ${task.title}")
                    .setContentText(task.description)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build()
                NotificationManagerCompat.from(appContext).notify(990003, fallbackNotification)
                android.util.Log.e("TaskViewModel", "Force receiver fallback local notification posted")
            } catch (e: Exception) {
                android.util.Log.e("TaskViewModel", "Force receiver path failed: ${e.message}", e)
            }
        }
    }

    fun testRecurrence() {
        viewModelScope.launch {
            android.util.Log.d("TaskViewModel", "testRecurrence() called")

            val repeatingTasks = repository.getRepeatingTasksSync()
            android.util.Log.d("TaskViewModel", "Found ${repeatingTasks.size} recurring tasks")
            // Only the first repeating task is used; a new one is created only when none exist, so
            // repeated calls normally reschedule the same task.
            var recurringTask = repeatingTasks.firstOrNull()
            
            if (recurringTask == null) {
                android.util.Log.d("TaskViewModel", "No recurring tasks found, creating test task")
                // The uuid is prefixed with "test-recurring-" so test tasks can be told apart from
                // real ones; the random suffix keeps each one unique.
                recurringTask = Task(
                    uuid = "test-recurring-${java.util.UUID.randomUUID()}",
                    title = "Test Recurring Task",
                    description = "Auto-generated for recurring reminder testing",
                    reminderTime = System.currentTimeMillis(),
                    notes = "",
                    category = "",
                    dueDate = System.currentTimeMillis(),
                    createdAt = System.currentTimeMillis(),
                    isRepeating = true,
                    recurrencePattern = "daily",
                    recurrenceInterval = 1,
                    remindersEnabled = true
                )
                repository.insertTask(recurringTask)
            }

            android.util.Log.d("TaskViewModel", "Will schedule normal recurring for: ${recurringTask.title} (isRepeating=${recurringTask.isRepeating}, remindersEnabled=${recurringTask.remindersEnabled}, reminderTime=${recurringTask.reminderTime})")
            // Only the task is passed here, so the recurring schedule is decided from the task's
            // own recurrence fields, not from the app settings.
            scheduler.scheduleRecurringReminder(recurringTask)
        }
    }

    /**
     * Same flow as testNormalNotification, but both the task and the reminder are marked
     * important.
     */
    fun testImportantNotification() {
        viewModelScope.launch {
            android.util.Log.d("TaskViewModel", "testImportantNotification() called")
            
            // Get app settings
            val settings = repository.getAppSettingsSync()
            
            // Create a test task
            val testTask = Task(
                title = "Test Important Reminder",
                description = "This is a test of the important/fullscreen reminder feature",
                isImportant = true
            )
            
            // Insert task
            repository.insertTask(testTask)
            
            // Schedule a reminder 10 seconds from now
            val reminderTime = System.currentTimeMillis() + 10000 // 10 seconds
            val reminder = TaskReminder(
                taskId = testTask.uuid,
                reminderTime = reminderTime,
                isImportant = true
            )
            repository.insertReminder(reminder)
            
            // Schedule the reminder
            scheduler.scheduleReminder(
                testTask,
                reminder,
                vibrationIntervalMs = settings.importantVibrationIntervalMs,
                vibrationDurationMs = settings.importantVibrationDurationMs,
                doublePulseEnabled = settings.importantDoublePulseEnabled,
                doublePulseGapMs = settings.importantDoublePulseGapMs,
                vibrationPattern = settings.vibrationPattern,
                alarmDurationSeconds = settings.alarmDuration
            )
            
            android.util.Log.d("TaskViewModel", "Scheduled important reminder in 10 seconds for task ${testTask.uuid}")
        }
    }
}
