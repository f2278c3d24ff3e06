/*
 * Reacts to reminder alarms and to taps on reminder notifications for tasks kept in the app
 * database. A reminder broadcast is checked against the pause setting. It then opens a fullscreen
 * alarm, posts a notification, or both, and finally drops the fired one-time reminder row or sets
 * up the next recurring alarm. Snooze sets a new alarm a configured number of minutes ahead. Mark
 * done stores the task as completed, cancels its alarms and reminder rows, and clears the
 * notifications. Notification ids are derived as taskId.hashCode() plus a count, and the cancel
 * loops in the handlers rely on that formula. Each broadcast is handled on an IO coroutine after
 * goAsync().
 */
package com.jalnodor.anchor.receiver

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalnodor.anchor.R
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.domain.util.shouldRecordRecurringCompletion
import com.jalnodor.anchor.scheduler.NotificationScheduler
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The receiver holds no instance state. Each handler builds its own TaskRepository and
 * NotificationScheduler from the context per call, so nothing carries over between broadcasts
 * except what is stored in the database, the alarms and the posted notifications.
 */
class NotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NotifReceiver"

        /**
         * Action strings for broadcasts to this receiver. Within this class, ACTION_REMINDER is
         * set on the next recurring alarm, and ACTION_MARK_DONE is set on the notification's "Mark
         * done" button.
         */
        const val ACTION_REMINDER = "com.jalnodor.anchor.ACTION_REMINDER"
        const val ACTION_DISMISS = "com.jalnodor.anchor.ACTION_DISMISS"
        const val ACTION_SNOOZE = "com.jalnodor.anchor.ACTION_SNOOZE"
        const val ACTION_MARK_DONE = "com.jalnodor.anchor.ACTION_MARK_DONE"

        /**
         * Extra keys are used both to read incoming broadcasts and to build the next recurring
         * alarm intent, so renaming one changes both sides. The fullscreen activity intent uses
         * its own key strings.
         */
        const val EXTRA_TASK_ID = "TASK_ID"
        const val EXTRA_TASK_TITLE = "TASK_TITLE"
        const val EXTRA_TASK_DESCRIPTION = "TASK_DESCRIPTION"
        const val EXTRA_NOTIFICATION_COUNT = "NOTIFICATION_COUNT"
        const val EXTRA_IS_RECURRING = "IS_RECURRING"
        const val EXTRA_RECURRENCE_FREQUENCY = "RECURRENCE_FREQUENCY"
        const val EXTRA_RECURRENCE_INTERVAL = "RECURRENCE_INTERVAL"
        const val EXTRA_IS_IMPORTANT = "IS_IMPORTANT"
        const val EXTRA_FORCE_DEBUG_NOTIFY = "FORCE_DEBUG_NOTIFY"
        const val EXTRA_VIBRATION_DURATION_MS = "VIBRATION_DURATION_MS"
        const val EXTRA_VIBRATION_PATTERN = "VIBRATION_PATTERN"
        const val EXTRA_DOUBLE_PULSE_ENABLED = "DOUBLE_PULSE_ENABLED"
        const val EXTRA_DOUBLE_PULSE_GAP_MS = "DOUBLE_PULSE_GAP_MS"
        const val EXTRA_VIBRATION_INTERVAL_MS = "VIBRATION_INTERVAL_MS"
        const val EXTRA_ALARM_DURATION = "ALARM_DURATION"
        const val EXTRA_REMINDER_ID = "REMINDER_ID"
        /**
         * When this extra is absent, the handlers fall back to taskId.hashCode(), the base id that
         * the cancel loops start from.
         */
        const val EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID"

        /**
         * CHANNEL_ID is the default channel and the fallback channel in showNotification. A
         * failure to post on it is rethrown instead of retried.
         */
        const val CHANNEL_ID = "task_reminders_v2"
        const val CHANNEL_ID_IMPORTANT = "task_reminders_important"
    }

    /**
     * Runs on the main thread, so it only logs and hands the intent, the context and the pending
     * result to onReceiveAction on an IO coroutine.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.e(TAG, "========== onReceive called ==========")
        Log.e(TAG, "Intent action: ${intent.action}, extras: ${intent.extras}")
        // BroadcastReceiver.goAsync() keeps the process alive until finish() is called.
        val pendingResult = goAsync()
        // A new scope is created per broadcast and is not tied to any lifecycle. Only the
        // PendingResult from goAsync links the coroutine to the broadcast.
        CoroutineScope(Dispatchers.IO).launch {
            onReceiveAction(intent, context, pendingResult)
        }
    }

    /**
     * Snoozes a reminder. Without a task id it returns at once. Vibration values missing from the
     * intent default to 250 ms interval, 250 ms duration, an empty pattern, no double pulse, a 120
     * ms gap and an alarm duration of 30. These values are passed unchanged to the new alarm.
     */
    internal suspend fun handleSnooze(context: Context, intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
        // title/description extras present but not needed for logic
        val isImportant = intent.getBooleanExtra(EXTRA_IS_IMPORTANT, false)
        val vibrationIntervalMs = intent.getIntExtra(EXTRA_VIBRATION_INTERVAL_MS, 250)
        val vibrationDurationMs = intent.getIntExtra(EXTRA_VIBRATION_DURATION_MS, 250)
        val vibrationPattern = intent.getStringExtra(EXTRA_VIBRATION_PATTERN) ?: ""
        val doublePulseEnabled = intent.getBooleanExtra(EXTRA_DOUBLE_PULSE_ENABLED, false)
        val doublePulseGapMs = intent.getIntExtra(EXTRA_DOUBLE_PULSE_GAP_MS, 120)
        val alarmDuration = intent.getIntExtra(EXTRA_ALARM_DURATION, 30)
        val priorReminderId = intent.getStringExtra(EXTRA_REMINDER_ID)
        // Falls back to the base id taskId.hashCode() when the broadcast carries no notification
        // id.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, taskId.hashCode())

        Log.d(TAG, "Snooze: taskId=$taskId")
        try {
            val db = AppDatabase.getDatabase(context)
            val repository = TaskRepository(
                db.taskGroupDao(), db.taskDao(), db.taskCategoryDao(),
                db.taskReminderDao(), db.notificationSettingsDao(),
                db.appSettingsDao(), context
            )
            val scheduler = NotificationScheduler(context)
            val task = repository.getTaskByIdSync(taskId)
            val settings = repository.getAppSettingsSync()
            // The stored snooze length is clamped to 1..120 minutes. For example, 0 becomes 1
            // (60,000 ms) and 200 becomes 120 (7,200,000 ms).
            val snoozeMinutes = settings.importantSnoozeMinutes.coerceIn(1, 120)

            if (task != null) {
                // Both completion flags are checked, because handleMarkDone sets both. Returning
                // here also skips the notification cancels at the end of the try block.
                if (task.status == Status.COMPLETED || task.isCompleted) {
                    Log.d(TAG, "Skip snooze; task already completed: $taskId")
                    return
                }
                // The Long literal makes the delay a Long, matching System.currentTimeMillis().
                // For example, 10 minutes gives 600,000 ms.
                val snoozeDelayMs = snoozeMinutes * 60_000L
                val snoozeTime = System.currentTimeMillis() + snoozeDelayMs

                // Non-important snoozes only set an alarm by delay and write no reminder row, and
                // they pass no alarm duration. Important snoozes store a TaskReminder row at the
                // snooze time and schedule from that row.
                if (!isImportant) {
                    scheduler.scheduleReminder(
                        task, snoozeDelayMs, false,
                        vibrationIntervalMs = vibrationIntervalMs,
                        vibrationDurationMs = vibrationDurationMs,
                        doublePulseEnabled = doublePulseEnabled,
                        doublePulseGapMs = doublePulseGapMs,
                        vibrationPattern = vibrationPattern
                    )
                } else {
                    // Replace the prior reminder row for one-time tasks.
                    if (!task.isRepeating && !priorReminderId.isNullOrBlank()) {
                        // A repeating task keeps its prior row, so its recurring schedule stays in
                        // place next to the snooze row.
                        repository.deleteReminderById(priorReminderId)
                    }
                    // The same object that is inserted next is the one handed to the scheduler, so
                    // the alarm and the stored row describe the same time.
                    val snoozeReminder = TaskReminder(
                        taskId = task.uuid,
                        notificationTime = snoozeTime,
                        isImportant = true
                    )
                    repository.insertReminder(snoozeReminder)
                    scheduler.scheduleReminder(
                        task, snoozeReminder,
                        vibrationIntervalMs = vibrationIntervalMs,
                        vibrationDurationMs = vibrationDurationMs,
                        doublePulseEnabled = doublePulseEnabled,
                        doublePulseGapMs = doublePulseGapMs,
                        vibrationPattern = vibrationPattern,
                        alarmDuration = alarmDuration
                    )
                }
                Log.d(TAG, "Snoozed task $taskId for 10 minutes")
            }
            // Cancel the current notification
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The ids passed in are cleared first, then the base id and base+1..base+8. This
            // matches showNotification's id of hash+count for counts up to 8. For example, a hash
            // of 1000 clears 1000 through 1008. These cancels also run when the task was not
            // found.
            nm.cancel(notificationId)
            nm.cancel(taskId.hashCode())
            for (i in 1..8) nm.cancel(taskId.hashCode() + i)
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so a broken database or scheduler leaves the
            // notification in place.
            Log.e(TAG, "Error snoozing task: ${e.message}", e)
        }
    }

    /**
     * Touches neither the database nor any alarm. It only removes one notification, so scheduled
     * reminders and rows stay as they are.
     */
    internal fun handleDismiss(context: Context, intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
        Log.d(TAG, "Dismiss: taskId=$taskId")
        // The id passed in is cancelled; without one, the base id taskId.hashCode().
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, taskId.hashCode())
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(notificationId)
    }

    /**
     * Completes a task from its notification. It loads the task, may append the completion to the
     * history and advance the reminder time for repeating tasks, and saves the task as completed.
     * It then cancels alarms, deletes reminder rows and clears the notifications. Errors are
     * logged and swallowed.
     */
    internal suspend fun handleMarkDone(context: Context, intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, taskId.hashCode())

        Log.d(TAG, "Mark as done: taskId=$taskId, notificationId=$notificationId")
        try {
            val db = AppDatabase.getDatabase(context)
            val repository = TaskRepository(
                db.taskGroupDao(), db.taskDao(), db.taskCategoryDao(),
                db.taskReminderDao(), db.notificationSettingsDao(),
                db.appSettingsDao(), context
            )
            val task = repository.getTaskByIdSync(taskId)
            if (task != null) {
                val completedAt = System.currentTimeMillis()
                val settings = repository.getAppSettingsSync()
                // A null settings row counts as false, giving an offset of 0. The offset is passed
                // to shouldRecordRecurringCompletion as the day start hour.
                val dayStartHourOffset = if (settings?.startDayAtThreeAm == true) 3 else 0
                // History is appended only for repeating tasks, and only when the helper says this
                // completion should be recorded. One-time tasks keep their history unchanged.
                val shouldAppendHistory = task.isRepeating && shouldRecordRecurringCompletion(
                    task = task,
                    nowMillis = completedAt,
                    dayStartHour = dayStartHourOffset
                )
                // The history is a comma-joined list of millisecond values. Blank parts are
                // filtered out so an empty history gets no leading comma. For example, "" with 200
                // gives "200", and "100" with 200 gives "100,200".
                val updatedHistory = if (shouldAppendHistory) {
                    listOf(task.completionHistory, completedAt.toString())
                        .filter { it.isNotBlank() }
                        .joinToString(",")
                } else task.completionHistory
                // The reminder advances only when a completion was recorded, reminders are on, and
                // a time is set. Otherwise the stored time is kept as is.
                val updatedReminderTime = if (
                    shouldAppendHistory &&
                    task.remindersEnabled &&
                    task.reminderTime != null
                ) {
                    // Advances from the stored reminder time, not from now, so the time of day is
                    // kept. For example, daily with interval 2 moves the reminder two calendar
                    // days ahead.
                    advanceRecurringReminder(task.reminderTime!!, task.recurrenceFrequency, task.recurrenceInterval)
                } else task.reminderTime

                // Both isCompleted and Status.COMPLETED are set. handleSnooze treats either one as
                // completed.
                val updatedTask = task.copy(
                    completedDate = completedAt,
                    isCompleted = true,
                    reminderTime = updatedReminderTime,
                    status = Status.COMPLETED,
                    completionHistory = updatedHistory
                )
                // The rows are read before they are deleted below, so each alarm can still be
                // cancelled from its row.
                val activeReminders = repository.getRemindersForTaskSync(taskId)
                // The task is saved before any reminder rows are deleted or alarms cancelled.
                repository.updateTask(updatedTask)
                if (!task.isRepeating) {
                    // For one-time tasks the rows are removed before the scheduler cancels. The
                    // rows read above still let each alarm be cancelled.
                    repository.deleteRemindersByTask(taskId)
                }
                Log.d(TAG, "Task marked as done: $taskId")
                val scheduler = NotificationScheduler(context)
                // Each reminder row that existed before deletion has its alarm cancelled, whatever
                // kind of task it belongs to.
                activeReminders.forEach { scheduler.cancelReminder(it) }
                if (!task.isRepeating) {
                    // One-time tasks also get their task-level and recurring alarms cancelled,
                    // since no later reminder should fire.
                    scheduler.cancelReminder(taskId)
                    scheduler.cancelRecurringReminder(task)
                } else {
                    // Repeating tasks keep their recurring alarm. Only the snooze alarm is
                    // cancelled, and the rows are deleted after the cancel, so in both branches
                    // every reminder row of the task ends up removed.
                    scheduler.cancelRecurringSnoozeReminder(task)
                    repository.deleteRemindersByTask(taskId)
                }
            }
            // Cancel the notification
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId)
            nm.cancel(taskId.hashCode())
            // Clears the base id and base+1..base+32, a wider range than snooze uses. A
            // notification posted with a count above 32 is not covered unless its id was passed
            // in.
            for (i in 1..32) nm.cancel(taskId.hashCode() + i)
        } catch (e: Exception) {
            Log.e(TAG, "Error marking task done: ${e.message}", e)
        }
    }

    /**
     * Handles a fired reminder. It reads the extras with the same defaults as snooze and checks
     * the pause setting. It then shows the fullscreen alarm and/or a notification, consumes a
     * one-time reminder row, and sets up the next recurring alarm. Recurring-chain broadcasts
     * reschedule themselves through rescheduleRecurringReminder. Other broadcasts for a repeating
     * task go through the scheduler.
     */
    internal suspend fun handleReminder(context: Context, intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID)
        if (taskId == null) { Log.d(TAG, "No TASK_ID extra — ignoring broadcast"); return }
        val taskTitle = intent.getStringExtra(EXTRA_TASK_TITLE) ?: "Task Reminder"
        val isRecurring = intent.getBooleanExtra(EXTRA_IS_RECURRING, false)
        val recurrenceFrequency = intent.getStringExtra(EXTRA_RECURRENCE_FREQUENCY)
        val recurrenceInterval = intent.getIntExtra(EXTRA_RECURRENCE_INTERVAL, 1)
        val notificationCount = intent.getIntExtra(EXTRA_NOTIFICATION_COUNT, 1)
        val taskDescription = intent.getStringExtra(EXTRA_TASK_DESCRIPTION) ?: ""
        val isImportant = intent.getBooleanExtra(EXTRA_IS_IMPORTANT, false)
        val vibrationIntervalMs = intent.getIntExtra(EXTRA_VIBRATION_INTERVAL_MS, 250)
        val vibrationDurationMs = intent.getIntExtra(EXTRA_VIBRATION_DURATION_MS, 250)
        val vibrationPattern = intent.getStringExtra(EXTRA_VIBRATION_PATTERN) ?: ""
        val doublePulseEnabled = intent.getBooleanExtra(EXTRA_DOUBLE_PULSE_ENABLED, false)
        val doublePulseGapMs = intent.getIntExtra(EXTRA_DOUBLE_PULSE_GAP_MS, 120)
        val alarmDuration = intent.getIntExtra(EXTRA_ALARM_DURATION, 30)
        val reminderId = intent.getStringExtra(EXTRA_REMINDER_ID)

        Log.d(TAG, "taskId=$taskId, title=$taskTitle, isRecurring=$isRecurring, count=$notificationCount, isImportant=$isImportant, reminderId=$reminderId")
        try {
            val db = AppDatabase.getDatabase(context)
            val repository = TaskRepository(
                db.taskGroupDao(), db.taskDao(), db.taskCategoryDao(),
                db.taskReminderDao(), db.notificationSettingsDao(),
                db.appSettingsDao(), context
            )

            // A settings read failure becomes null, which counts as not paused, so reminders still
            // show.
            val settings = try { repository.getAppSettingsSync() } catch (e: Exception) {
                Log.e(TAG, "Failed to get app settings: ${e.message}"); null
            }
            val forceDebugNotify = intent.getBooleanExtra(EXTRA_FORCE_DEBUG_NOTIFY, false)
            val isPaused = settings?.notificationsPaused ?: false
            Log.e(TAG, "Pause gate: paused=$isPaused, forceDebugNotify=$forceDebugNotify")
            // While paused, the return skips the notification and all rescheduling below, so this
            // firing sets no next alarm. The force-debug extra overrides the pause.
            if (isPaused && !forceDebugNotify) {
                Log.e(TAG, "Notifications are paused — skipping"); return
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Lookup failures become null. The group channel then resolves to null and the
            // notification uses a default channel.
            val reminderTask = try { repository.getTaskByIdSync(taskId) } catch (e: Exception) { null }
            val groupId = reminderTask?.groupId
            val groupName = try {
                if (!groupId.isNullOrBlank()) repository.getTaskGroupByIdSync(groupId) else null
            } catch (e: Exception) { null }?.name
            // Null before Android 8.0 or when the task has no group. showNotification then falls
            // back to CHANNEL_ID.
            val groupChannelId = ensureGroupNotificationChannel(
                notificationManager = notificationManager,
                groupId = groupId,
                groupName = groupName
            )

            // Important reminders try the fullscreen activity first. The standard notification is
            // posted when that launch fails or the reminder isn't important, and from Android 10
            // beside it, since there a start from the background is blocked without an error.
            val launched = if (isImportant) {
                Log.d(TAG, "Attempting to launch fullscreen alarm for important reminder")
                launchFullscreenAlarm(
                    context, taskId, taskTitle, taskDescription,
                    vibrationIntervalMs, vibrationDurationMs, doublePulseEnabled, doublePulseGapMs,
                    vibrationPattern, notificationCount, alarmDuration,
                    isRecurring, recurrenceFrequency, recurrenceInterval, reminderId
                )
            } else false
            if (!launched || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Log.d(TAG, "Showing standard notification (important=$isImportant, recurring=$isRecurring)")
                showNotification(
                    context,
                    taskId,
                    taskTitle,
                    taskDescription,
                    notificationCount,
                    isImportant,
                    vibrationIntervalMs = vibrationIntervalMs,
                    groupChannelId = groupChannelId,
                    showMarkDoneAction = true
                )
            }

            // Consume one-time reminder rows after they fire.
            if (!isRecurring && !reminderId.isNullOrBlank()) {
                try {
                    // Only rows of non-recurring broadcasts with a reminder id are deleted. A
                    // failed delete is logged and does not stop the rescheduling below.
                    repository.deleteReminderById(reminderId)
                    Log.d(TAG, "Deleted fired persisted reminder: $reminderId")
                } catch (e: Exception) {
                    Log.d(TAG, "Failed removing fired reminder row: ${e.message}")
                }
            }

            // A non-recurring broadcast can still belong to a repeating task, for example one
            // fired from a stored row. Then the scheduler computes the task's next occurrence from
            // the task itself.
            if (!isRecurring) {
                try {
                    // The task is read again after the row deletion. A task that has stopped
                    // repeating or has reminders turned off gets no new alarm.
                    val task = repository.getTaskByIdSync(taskId)
                    if (task != null && task.isRepeating && task.remindersEnabled) {
                        val scheduler = NotificationScheduler(context)
                        scheduler.scheduleRecurringReminder(
                            task,
                            vibrationIntervalMs = vibrationIntervalMs,
                            vibrationDurationMs = vibrationDurationMs,
                            doublePulseEnabled = doublePulseEnabled,
                            doublePulseGapMs = doublePulseGapMs,
                            vibrationPattern = vibrationPattern,
                            alarmDuration = alarmDuration
                        )
                        Log.d(TAG, "Rescheduled recurring reminder for task ${task.uuid}")
                    } else {
                        Log.d(TAG, "Skip task recurring reschedule; task missing/disabled: $taskId")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Failed to reschedule recurring task: ${e.message}")
                }
            } else {
                try {
                    val task = repository.getTaskByIdSync(taskId)
                    if (task != null && task.isRepeating && task.remindersEnabled) {
                        // The same checks on the stored task apply to the recurring chain, so
                        // turning off reminders or repetition ends the chain at its next firing.
                        rescheduleRecurringReminder(
                            context, intent, taskId, recurrenceFrequency,
                            recurrenceInterval, notificationCount
                        )
                    } else {
                        Log.d(TAG, "Skip recurring reschedule; task missing/disabled: $taskId")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Failed recurring reschedule check: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Reached when anything above throws outside the inner catches, such as opening the
            // database or showNotification rethrowing. The fallback posts without a group channel
            // or a Mark done button and does no rescheduling. An exception thrown here leaves
            // handleReminder.
            Log.d(TAG, "Error in onReceive: ${e.message}", e)
            // Important reminders get both a notification and a fullscreen attempt here, in that
            // order, unlike the main path.
            if (isImportant) {
                showNotification(
                    context,
                    taskId,
                    taskTitle,
                    taskDescription,
                    notificationCount,
                    true,
                    vibrationIntervalMs = vibrationIntervalMs
                )
                launchFullscreenAlarm(context, taskId, taskTitle, taskDescription,
                    vibrationIntervalMs, vibrationDurationMs, doublePulseEnabled, doublePulseGapMs,
                    vibrationPattern, notificationCount, alarmDuration,
                    isRecurring, recurrenceFrequency, recurrenceInterval, reminderId)
            } else {
                showNotification(
                    context,
                    taskId,
                    taskTitle,
                    taskDescription,
                    notificationCount,
                    false,
                    vibrationIntervalMs = vibrationIntervalMs
                )
            }
        }
    }

    /**
     * Starts FullscreenReminderActivity with the reminder's data. It returns true when
     * startActivity returns normally and false when it throws.
     */
    private fun launchFullscreenAlarm(
        context: Context,
        taskId: String,
        taskTitle: String,
        taskDescription: String,
        vibrationIntervalMs: Int,
        vibrationDurationMs: Int,
        doublePulseEnabled: Boolean,
        doublePulseGapMs: Int,
        vibrationPattern: String,
        notificationCount: Int,
        alarmDuration: Int,
        isRecurring: Boolean,
        recurrenceFrequency: String?,
        recurrenceInterval: Int,
        reminderId: String?
    ): Boolean {
        val activityIntent = Intent(context, FullscreenReminderActivity::class.java).apply {
            // These keys carry an "EXTRA_" prefix and differ from the companion constants, except
            // the reminder id, whose key is REMINDER_ID (FullscreenReminderActivity reads them).
            putExtra("EXTRA_TASK_ID", taskId)
            putExtra("EXTRA_TASK_TITLE", taskTitle)
            putExtra("EXTRA_TASK_DESCRIPTION", taskDescription)
            putExtra("EXTRA_VIBRATION_INTERVAL_MS", vibrationIntervalMs)
            putExtra("EXTRA_VIBRATION_DURATION_MS", vibrationDurationMs)
            putExtra("EXTRA_DOUBLE_PULSE_ENABLED", doublePulseEnabled)
            putExtra("EXTRA_DOUBLE_PULSE_GAP_MS", doublePulseGapMs)
            putExtra("EXTRA_VIBRATION_PATTERN", vibrationPattern)
            // Uses the same id formula as showNotification, so the activity receives the id of the
            // notification posted for the same firing.
            putExtra("EXTRA_NOTIFICATION_ID", taskId.hashCode() + notificationCount)
            putExtra("EXTRA_ALARM_DURATION", alarmDuration)
            // Recurring alarm chain extras
            putExtra("EXTRA_IS_RECURRING", isRecurring)
            putExtra("EXTRA_RECURRENCE_FREQUENCY", recurrenceFrequency)
            putExtra("EXTRA_RECURRENCE_INTERVAL", recurrenceInterval)
            putExtra(EXTRA_REMINDER_ID, reminderId)
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // receiver. CLEAR_TOP clears activities above an existing instance in the task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return try {
            context.startActivity(activityIntent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch fullscreen alarm: ${e.message}", e)
            false
        }
    }

    /**
     * Sets the next alarm of a recurring chain by building a new ACTION_REMINDER broadcast that
     * copies the original extras. The next time is computed from the current moment, not from the
     * time the alarm was due, so a late delivery shifts later firings. For example, daily with
     * interval 2 firing 5 minutes late moves the chain 5 minutes later.
     */
    private fun rescheduleRecurringReminder(
        context: Context,
        originalIntent: Intent,
        taskId: String,
        frequency: String?,
        interval: Int,
        currentCount: Int
    ) {
        // Non-positive intervals become 1, so the alarm always lands at least one period ahead.
        val safeInterval = if (interval > 0) interval else 1
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getDefault())
        // Frequency matching ignores case. Null or unknown values advance by days, the same as
        // "daily".
        when (frequency?.lowercase(Locale.US)) {
            "daily" -> cal.add(java.util.Calendar.DAY_OF_MONTH, safeInterval)
            "weekly" -> cal.add(java.util.Calendar.DAY_OF_MONTH, 7 * safeInterval)
            "monthly" -> cal.add(java.util.Calendar.MONTH, safeInterval)
            "yearly" -> cal.add(java.util.Calendar.YEAR, safeInterval)
            else -> cal.add(java.util.Calendar.DAY_OF_MONTH, safeInterval)
        }
        val nextTriggerTime = cal.timeInMillis
        // The request code is fixed per task. With FLAG_UPDATE_CURRENT, a later call with a
        // matching intent updates the same PendingIntent, so the same alarm is replaced instead of
        // stacked.
        val newRequestCode = taskId.hashCode()

        val nextIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = ACTION_REMINDER
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TASK_TITLE, originalIntent.getStringExtra(EXTRA_TASK_TITLE) ?: "Task Reminder")
            putExtra(EXTRA_IS_RECURRING, true)
            // A null frequency is stored as "daily", which matches the default branch above.
            putExtra(EXTRA_RECURRENCE_FREQUENCY, frequency ?: "daily")
            putExtra(EXTRA_RECURRENCE_INTERVAL, safeInterval)
            // The count grows by one per firing, so each firing posts under a new id, hash+count.
            // For example, counts 1, 2, 3 give ids hash+1, hash+2, hash+3, and earlier
            // notifications are not replaced.
            putExtra(EXTRA_NOTIFICATION_COUNT, currentCount + 1)
            putExtra(EXTRA_TASK_DESCRIPTION, originalIntent.getStringExtra(EXTRA_TASK_DESCRIPTION) ?: "")
            // The remaining extras are copied with the same defaults as handleReminder. The
            // reminder id is not copied, so chained firings carry none.
            putExtra(EXTRA_IS_IMPORTANT, originalIntent.getBooleanExtra(EXTRA_IS_IMPORTANT, false))
            putExtra(EXTRA_VIBRATION_INTERVAL_MS, originalIntent.getIntExtra(EXTRA_VIBRATION_INTERVAL_MS, 250))
            putExtra(EXTRA_VIBRATION_DURATION_MS, originalIntent.getIntExtra(EXTRA_VIBRATION_DURATION_MS, 250))
            putExtra(EXTRA_VIBRATION_PATTERN, originalIntent.getStringExtra(EXTRA_VIBRATION_PATTERN) ?: "")
            putExtra(EXTRA_DOUBLE_PULSE_ENABLED, originalIntent.getBooleanExtra(EXTRA_DOUBLE_PULSE_ENABLED, false))
            putExtra(EXTRA_DOUBLE_PULSE_GAP_MS, originalIntent.getIntExtra(EXTRA_DOUBLE_PULSE_GAP_MS, 120))
            putExtra(EXTRA_ALARM_DURATION, originalIntent.getIntExtra(EXTRA_ALARM_DURATION, 30))
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context, newRequestCode, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // From Android 12 exact alarms need permission. Without it the alarm is set inexact
            // but still allowed while idle.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, pendingIntent)
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, pendingIntent)
                    Log.d(TAG, "No exact alarm permission — using inexact alarm")
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, pendingIntent)
            }
            Log.d(TAG, "Rescheduled recurring reminder for task $taskId at $nextTriggerTime")
        } catch (e: Exception) {
            // A scheduling failure is logged only, so the chain stops at this firing.
            Log.d(TAG, "Failed to reschedule recurring: ${e.message}", e)
        }
    }

    /**
     * Same calendar arithmetic as rescheduleRecurringReminder, but starting from the given time.
     * Calendar.add keeps the wall-clock time across DST changes and clamps the day of month. For
     * example, adding a month to the 31st gives the last day of a shorter month.
     */
    private fun advanceRecurringReminder(currentReminderTime: Long, frequency: String, interval: Int): Long {
        val safeInterval = if (interval > 0) interval else 1
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getDefault()).apply {
            timeInMillis = currentReminderTime
        }
        when (frequency.lowercase(Locale.US)) {
            "daily" -> cal.add(java.util.Calendar.DAY_OF_MONTH, safeInterval)
            "weekly" -> cal.add(java.util.Calendar.DAY_OF_MONTH, 7 * safeInterval)
            "monthly" -> cal.add(java.util.Calendar.MONTH, safeInterval)
            "yearly" -> cal.add(java.util.Calendar.YEAR, safeInterval)
            else -> cal.add(java.util.Calendar.DAY_OF_MONTH, safeInterval)
        }
        return cal.timeInMillis
    }

    /**
     * Posts the reminder notification under id taskId.hashCode() + notificationCount. For example,
     * count 1 gives hash+1, so the base id itself is never posted by this method. Exceptions are
     * rethrown only for important reminders or the base channel. Other channel failures are
     * retried once on CHANNEL_ID.
     */
    private fun showNotification(
        context: Context,
        taskId: String,
        taskTitle: String,
        taskDescription: String,
        notificationCount: Int = 1,
        isImportant: Boolean = false,
        vibrationIntervalMs: Int = 250,
        groupChannelId: String? = null,
        showMarkDoneAction: Boolean = false
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = taskId.hashCode() + notificationCount

        // Both fixed channels are created on every post. Creating an existing channel again is
        // allowed by the platform.
        createNotificationChannels(notificationManager)

        // Non-important reminders whose title or description contain these test phrases get a
        // prefixed title and max priority. They are also ongoing and not auto-cancelled, so they
        // stay until cleared by id.
        val isLikelyNormalTest = !isImportant && (
            taskTitle.contains("Test Normal", ignoreCase = true) ||
                taskDescription.contains("test of the normal notification path", ignoreCase = true)
            )

        val displayTitle = if (isImportant) {
            "Important Reminder"
        } else if (isLikelyNormalTest) {
            "[TEST NORMAL] $taskTitle"
        } else {
            taskTitle
        }

        // Important reminders always use the important channel. Others use the group channel, or
        // CHANNEL_ID when there is none.
        val effectiveChannelId = if (isImportant) CHANNEL_ID_IMPORTANT else groupChannelId ?: CHANNEL_ID
        val builder = NotificationCompat.Builder(context, effectiveChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayTitle)
            .setContentText(taskDescription.ifBlank { taskTitle })
            .setStyle(NotificationCompat.BigTextStyle().bigText(taskDescription.ifBlank { taskTitle }))
            .setPriority(if (isImportant || isLikelyNormalTest) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(!isLikelyNormalTest)
            .setOngoing(isLikelyNormalTest)
            .setCategory(if (isImportant) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)

        if (showMarkDoneAction) {
            val markDoneIntent = Intent(context, NotificationReceiver::class.java).apply {
                action = ACTION_MARK_DONE
                // The data URI holds the task and notification id, so Mark done intents for
                // different notifications do not match each other. Their PendingIntents therefore
                // stay separate even though the extras differ.
                data = Uri.parse("anchor://mark-done/$taskId/$notificationId")
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
            // The request code is the notification id, and FLAG_UPDATE_CURRENT refreshes the
            // extras when the same notification is posted again.
            val markDonePendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                markDoneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(android.R.drawable.checkbox_on_background, "Mark done", markDonePendingIntent)
        }

        Log.d(
            TAG,
            "Posting notification: enabled=${NotificationManagerCompat.from(context).areNotificationsEnabled()}, " +
                "channel=$effectiveChannelId, important=$isImportant"
        )

        try {
            notificationManager.notify(notificationId, builder.build())
            Log.d(TAG, "Posted notification id=$notificationId, title=$displayTitle, important=$isImportant, channel=$effectiveChannelId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to post notification on channel=$effectiveChannelId: ${e.message}", e)
            // Important and base-channel failures are rethrown to the caller. In handleReminder
            // that reaches the outer catch.
            if (isImportant || effectiveChannelId == CHANNEL_ID) {
                throw e
            }
            // Last-resort fallback for OEM/channel behavior differences.
            val fallbackBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(displayTitle)
                .setContentText(taskDescription.ifBlank { taskTitle })
                .setStyle(NotificationCompat.BigTextStyle().bigText(taskDescription.ifBlank { taskTitle }))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
            notificationManager.notify(notificationId, fallbackBuilder.build())
            Log.d(TAG, "Posted fallback normal notification on base channel")
        }
    }

    /**
     * Channels exist only from Android 8.0. Before that the channel id given to
     * NotificationCompat.Builder is not used.
     */
    private fun createNotificationChannels(notificationManager: NotificationManager) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Standard reminders channel
            val standardChannel = NotificationChannel(
                CHANNEL_ID, "Task Reminders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for task reminders"
                enableVibration(true)
                enableLights(true)
            }
            notificationManager.createNotificationChannel(standardChannel)

            // High-importance channel for important reminders
            val importantChannel = NotificationChannel(
                CHANNEL_ID_IMPORTANT, "Important Reminders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Important reminders and alarm alerts"
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(importantChannel)
        }
    }

    /**
     * Builds a channel id from the group id. It lowercases the id and turns every character
     * outside a-z, 0-9, "_" and "-" into "_". For example, "Work Group!" becomes
     * "task_group_work_group_".
     */
    private fun channelIdForGroup(groupId: String): String {
        val safe = groupId.lowercase(Locale.US).replace(Regex("[^a-z0-9_-]"), "_")
        return "task_group_$safe"
    }

    /**
     * Returns the group's channel id after creating or refreshing the channel. The visible name
     * follows the current group name, or "Group Reminders" when the name is blank. It returns null
     * before Android 8.0 or when the group id is null or blank.
     */
    private fun ensureGroupNotificationChannel(
        notificationManager: NotificationManager,
        groupId: String?,
        groupName: String?
    ): String? {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return null
        if (groupId.isNullOrBlank()) return null

        val channelId = channelIdForGroup(groupId)
        val safeName = if (!groupName.isNullOrBlank()) "$groupName Reminders" else "Group Reminders"
        val channel = NotificationChannel(
            channelId,
            safeName,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Reminder notifications for $safeName"
            enableVibration(true)
            enableLights(true)
        }
        notificationManager.createNotificationChannel(channel)
        return channelId
    }
}
