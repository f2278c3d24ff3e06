/*
 * Schedules and cancels AlarmManager broadcasts that deliver ACTION_REMINDER intents to
 * NotificationReceiver, whose onReceiveAction routes that action to handleReminder. Each
 * scheduling method builds an intent carrying task, vibration and alarm extras and wraps it in a
 * broadcast PendingIntent. The request code of that PendingIntent is the hashCode of a key string:
 * the reminder uuid, the task uuid, or a snooze key built from the task uuid. It then hands the
 * PendingIntent to scheduleAlarm, which picks exact or inexact alarm mode. The cancel methods
 * rebuild an intent with the same action, class and request code, because PendingIntent matching
 * ignores extras. That lets them find the alarm a scheduling call registered. The only shared
 * state is the one AlarmManager.
 */
package com.jalnodor.anchor.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.receiver.NotificationReceiver
import java.util.Calendar
import java.util.TimeZone

/**
 * Every alarm built here targets NotificationReceiver explicitly through setClass. Matching an
 * alarm for cancellation therefore depends only on the action string and the request code.
 */
class NotificationScheduler(private val context: Context) {
    
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val TAG = "NotifScheduler"
    
    /**
     * Schedule a reminder for a task at the specified time based on TaskReminder model
     */
    fun scheduleReminder(
        task: Task, 
        reminder: TaskReminder,
        vibrationIntervalMs: Int = 250,
        vibrationDurationMs: Int = 250,
  doublePulseEnabled: Boolean = false,
        doublePulseGapMs: Int = 120,
  vibrationPattern: String = "",
        alarmDuration: Int = 30
    ) {
        Log.d(TAG, "scheduleReminder: task=${task.uuid}, title=${task.title}, fireAt=${reminder.notificationTime}")
        
        // A reminder whose time equals or precedes the current clock is dropped with only a log
        // line, so the caller gets no signal that nothing was scheduled.
        if (reminder.notificationTime <= System.currentTimeMillis()) {
            Log.d(TAG, "Skipping past reminder for task ${task.uuid}")
            return // Don't schedule reminders for past times
        }
        
        // The receiver reads these extras when the alarm fires. Only this overload adds
        // REMINDER_ID, and it does not add the IS_RECURRING or RECURRENCE_* extras.
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", task.uuid)
            putExtra("TASK_TITLE", task.title)
            putExtra("TASK_DESCRIPTION", task.description)
            putExtra("IS_IMPORTANT", reminder.isImportant)
            putExtra("VIBRATION_INTERVAL_MS", vibrationIntervalMs)
            putExtra("VIBRATION_DURATION_MS", vibrationDurationMs)
            putExtra(
                "VIBRATION_PATTERN",
                vibrationPattern
            )
            putExtra("DOUBLE_PULSE_ENABLED", doublePulseEnabled)
            putExtra("DOUBLE_PULSE_GAP_MS", doublePulseGapMs)
            putExtra("ALARM_DURATION", alarmDuration)
            putExtra("REMINDER_ID", reminder.uuid)
        }
        
        // Keying on the reminder uuid gives each reminder its own alarm. Calling this again for
        // the same reminder reuses the PendingIntent: FLAG_UPDATE_CURRENT swaps in the new extras
        // and AlarmManager replaces the old trigger time. cancelReminder(reminder) recomputes this
        // same code.
        val requestCode = reminder.uuid.hashCode()
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        scheduleAlarm(pendingIntent!!, reminder.notificationTime)
        
        Log.d(TAG, "Scheduled reminder for task ${task.uuid} at ${reminder.notificationTime}, requestCode=$requestCode, important=${reminder.isImportant}, action=${intent.action}")
    }
    
    /**
     * Schedule a snooze reminder for a task with a delay in milliseconds
     */
    fun scheduleReminder(
        task: Task, 
        delayMs: Long,
        isImportant: Boolean = false,
        vibrationIntervalMs: Int = 250,
        vibrationDurationMs: Int = 250,
  doublePulseEnabled: Boolean = false,
        doublePulseGapMs: Int = 120,
  vibrationPattern: String = "",
        alarmDuration: Int = 30
    ) {
        // Unlike the TaskReminder overload, this one does not reject past times. A delayMs of zero
        // or less yields a trigger time at or before now, which AlarmManager delivers right away.
        Log.d(TAG, "scheduleReminder (delay): task=${task.uuid}, title=${task.title}, delay=${delayMs}ms, isImportant=$isImportant")
        
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", task.uuid)
            putExtra("TASK_TITLE", task.title)
            putExtra("TASK_DESCRIPTION", task.description)
            putExtra("IS_IMPORTANT", isImportant)
            putExtra("VIBRATION_INTERVAL_MS", vibrationIntervalMs)
            putExtra("VIBRATION_DURATION_MS", vibrationDurationMs)
            putExtra(
                "VIBRATION_PATTERN",
                vibrationPattern
            )
            putExtra("DOUBLE_PULSE_ENABLED", doublePulseEnabled)
            putExtra("DOUBLE_PULSE_GAP_MS", doublePulseGapMs)
            putExtra("ALARM_DURATION", alarmDuration)
        }
        
        // For recurring tasks, use a stable request code to avoid accumulating snooze alarms
        // For one-time tasks, use timestamp to allow multiple snoozes
        val snoozeRequestCode = if (task.isRepeating) {
            // Recurring: use same request code so new snooze replaces old one
            (task.uuid + "_recurring_snooze").hashCode()
        } else {
            // One-time: use timestamp to allow multiple snooze alarms
            (task.uuid + "_snooze_" + System.currentTimeMillis()).hashCode()
        }
        
        // The request code chosen above decides whether this alarm overwrites the previous snooze
        // for a repeating task or is added alongside earlier snoozes of a one-time task.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            snoozeRequestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // The delay is measured from the moment of this call. For example, delayMs = 600000 fires
        // ten minutes after scheduling.
        val snoozeTime = System.currentTimeMillis() + delayMs
        scheduleAlarm(pendingIntent!!, snoozeTime)
        
        Log.d(TAG, "Scheduled snooze reminder for task ${task.uuid} in ${delayMs}ms, requestCode=$snoozeRequestCode, important=$isImportant, action=${intent.action}")
    }
    
    /**
     * Cancel a reminder alarm
     */
    fun cancelReminder(reminder: TaskReminder) {
        // Only the action, class and request code matter for the lookup. The extras here are not
        // used to find the alarm. With FLAG_UPDATE_CURRENT, getBroadcast creates a PendingIntent
        // when none exists, and cancel then has no alarm to remove.
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", reminder.taskId)
            putExtra("REMINDER_ID", reminder.uuid)
        }
        
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminder.uuid.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        alarmManager.cancel(pendingIntent)
        Log.d(TAG, "Cancelled reminder ${reminder.uuid}")
    }
    
    /**
     * Cancel reminder for a task
     */
    fun cancelReminder(taskId: String) {
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", taskId)
        }
        
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating one, so nothing is
        // cancelled when no alarm exists. The request code taskId.hashCode() matches alarms from
        // scheduleRecurringReminder and scheduleTestRecurringReminder. It does not match alarms
        // from the TaskReminder overload, which are keyed by reminder uuid.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            taskId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            Log.d(TAG, "Cancelled reminder for taskId $taskId")
        }
    }
    
    /**
     * Schedule a recurring reminder for a recurring task
     */
    fun scheduleRecurringReminder(
        task: Task,
        vibrationIntervalMs: Int = 250,
        vibrationDurationMs: Int = 250,
  doublePulseEnabled: Boolean = false,
        doublePulseGapMs: Int = 120,
  vibrationPattern: String = "",
        alarmDuration: Int = 30
    ) {
        // Guard: must be enabled AND have a reminderTime to schedule anything
        if (!task.remindersEnabled || task.reminderTime == null) {
            Log.d(TAG, "scheduleRecurringReminder: skipping — remindersEnabled=${task.remindersEnabled}, reminderTime=${task.reminderTime}")
            return
        }
        
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", task.uuid)
            putExtra("TASK_TITLE", task.title)
            putExtra("TASK_DESCRIPTION", task.description)
            putExtra("IS_RECURRING", true)
            // The frequency extra falls back to "daily" when the task has none. The interval extra
            // is passed through as stored, even when it is zero or negative.
            putExtra("RECURRENCE_FREQUENCY", task.recurrenceFrequency ?: "daily")
            putExtra("RECURRENCE_INTERVAL", task.recurrenceInterval)
            putExtra("IS_IMPORTANT", task.isImportantReminder)
            putExtra("VIBRATION_INTERVAL_MS", vibrationIntervalMs)
            putExtra("VIBRATION_DURATION_MS", vibrationDurationMs)
            putExtra(
                "VIBRATION_PATTERN",
                vibrationPattern
            )
            putExtra("DOUBLE_PULSE_ENABLED", doublePulseEnabled)
            putExtra("DOUBLE_PULSE_GAP_MS", doublePulseGapMs)
            putExtra("ALARM_DURATION", alarmDuration)
        }
        
        // This uses the same request code as scheduleTestRecurringReminder and
        // cancelRecurringReminder. A task therefore holds at most one pending recurring alarm, and
        // scheduling either kind replaces the other.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            task.uuid.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Calculate next occurrence time
        val nextTime = calculateNextOccurrence(task)
        scheduleAlarm(pendingIntent!!, nextTime)
        
        Log.d(TAG, "Scheduled recurring reminder for task ${task.uuid} at $nextTime")
    }
    
    /**
     * Calculate the next occurrence time for a recurring task
     */
    private fun calculateNextOccurrence(task: Task): Long {
        // If no reminder time is set, default to the current time (so it fires immediately)
        val reminderTimeMs = task.reminderTime ?: return System.currentTimeMillis()
        
        // The stored reminder time is read in the device's default time zone. Seconds and
        // milliseconds are cleared, so every occurrence lands on a whole minute.
        val calendar = Calendar.getInstance(TimeZone.getDefault()).apply {
            timeInMillis = reminderTimeMs
            // Reset seconds and milliseconds for precise scheduling
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        
        // An interval of zero or less is treated as 1. This keeps each loop step moving forward so
        // the loop below always ends.
        val interval = if (task.recurrenceInterval > 0) task.recurrenceInterval else 1
        val now = System.currentTimeMillis()
        
        // The loop steps from the stored time until the result is strictly after now. Example:
        // reminder at 08:00 three days ago, daily, interval 1, now 10:00. Three steps reach today
        // 08:00, which is not after now, so a fourth step gives tomorrow 08:00. A stored time
        // already in the future is returned unchanged apart from the cleared seconds. For monthly
        // steps, Calendar clamps the day, so Jan 31 plus one month lands on the last day of
        // February, and later steps continue from that clamped day.
        while (calendar.timeInMillis <= now) {
            when (task.recurrenceFrequency!!.lowercase()) {
                "daily" -> calendar.add(Calendar.DAY_OF_MONTH, interval)
                "weekly" -> calendar.add(Calendar.DAY_OF_MONTH, 7 * interval)
                "monthly" -> calendar.add(Calendar.MONTH, interval)
                "yearly" -> calendar.add(Calendar.YEAR, interval)
                else -> calendar.add(Calendar.DAY_OF_MONTH, interval) // Default to daily
            }
        }
        
        return calendar.timeInMillis
    }
    
    /**
     * Schedule a test reminder for a recurring task (fires after a short delay for testing)
     */
    fun scheduleTestRecurringReminder(
        task: Task,
        delayMillis: Long = 15000,  // 15 seconds
        vibrationIntervalMs: Int = 250,
        vibrationDurationMs: Int = 250,
 doublePulseEnabled: Boolean = false,
        doublePulseGapMs: Int = 120,
 vibrationPattern: String = "",
        alarmDuration: Int = 30
    ) {
        Log.d(TAG, "scheduleTestRecurringReminder: task=${task.uuid}, delay=${delayMillis}ms")
        
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", task.uuid)
            putExtra("TASK_TITLE", task.title)
            putExtra("TASK_DESCRIPTION", task.description)
            putExtra("IS_RECURRING", true)
            putExtra("RECURRENCE_FREQUENCY", task.recurrenceFrequency ?: "daily")
            putExtra("RECURRENCE_INTERVAL", task.recurrenceInterval)
            // NOTIFICATION_COUNT is set only on this path. The scheduled recurring path does not
            // send it.
            putExtra("NOTIFICATION_COUNT", 1)
            putExtra("IS_IMPORTANT", task.isImportantReminder)
            putExtra("VIBRATION_INTERVAL_MS", vibrationIntervalMs)
            putExtra("VIBRATION_DURATION_MS", vibrationDurationMs)
  putExtra("VIBRATION_PATTERN", vibrationPattern)
            putExtra("DOUBLE_PULSE_ENABLED", doublePulseEnabled)
            putExtra("DOUBLE_PULSE_GAP_MS", doublePulseGapMs)
   putExtra("ALARM_DURATION", alarmDuration)
        }
        
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            task.uuid.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // The trigger ignores the task's reminderTime and recurrence and simply fires delayMillis
        // from now, 15 seconds by default.
        val triggerTime = System.currentTimeMillis() + delayMillis
        scheduleAlarm(pendingIntent!!, triggerTime)
        
        Log.d(TAG, "Scheduled TEST recurring reminder for task ${task.uuid} in ${delayMillis}ms")
    }
    
    /**
     * Cancel the next reminder for a recurring task
     */
    fun cancelRecurringReminder(task: Task) {
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", task.uuid)
        }
        
        // As in cancelReminder(taskId), FLAG_NO_CREATE means only an alarm registered under
        // task.uuid.hashCode() can be found. The else branch below covers the case where nothing
        // is pending.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            task.uuid.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            Log.d(TAG, "Cancelled recurring reminder for task ${task.uuid}")
        } else {
            Log.d(TAG, "No pending recurring reminder found for task ${task.uuid}")
        }
    }
    
    /**
     * Cancel the snooze reminder for a recurring task
     */
    fun cancelRecurringSnoozeReminder(task: Task) {
        val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
            setClass(context, NotificationReceiver::class.java)
            putExtra("TASK_ID", task.uuid)
        }
        
        // This code equals the one used for snoozes of repeating tasks. Snoozes of one-time tasks
        // were keyed with a timestamp that is not stored, so this method cannot reach them.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            (task.uuid + "_recurring_snooze").hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            Log.d(TAG, "Cancelled recurring snooze reminder for task ${task.uuid}")
        } else {
            Log.d(TAG, "No pending recurring snooze reminder found for task ${task.uuid}")
        }
    }
    
    /**
     * Every alarm uses RTC_WAKEUP, so the trigger is wall-clock time and the device wakes to
     * deliver it. Failures are caught and logged here, so callers cannot tell whether an alarm was
     * actually registered.
     */
    private fun scheduleAlarm(pendingIntent: PendingIntent, triggerTimeMillis: Long) {
        try {
            // Build.VERSION_CODES.S is API 31. From that level, exact alarms need the app to pass
            // canScheduleExactAlarms. Without that, the AllowWhileIdle variant still fires during
            // Doze, but at a time the system may shift.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ - Check if we can schedule exact alarms
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTimeMillis,
                        pendingIntent
                    )
                    Log.d(TAG, "Scheduled EXACT alarm at $triggerTimeMillis")
                } else {
                    // Permission not granted - use inexact alarm as fallback
                    // The alarm WILL still fire, just not at the exact time
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTimeMillis,
                        pendingIntent
                    )
                    Log.d(TAG, "No exact alarm permission — using INEXACT alarm at $triggerTimeMillis")
                }
            } else {
                // Pre-Android 12 - exact alarms always available
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTimeMillis,
                    pendingIntent
                )
                Log.d(TAG, "Scheduled EXACT alarm (pre-S) at $triggerTimeMillis")
            }
        } catch (e: SecurityException) {
            Log.d(TAG, "SecurityException scheduling alarm: ${e.message}")
            // Last resort: try basic inexact alarm without any wrapper
            try {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent)
                Log.d(TAG, "Fell back to basic inexact alarm at $triggerTimeMillis")
            } catch (e2: Exception) {
                Log.d(TAG, "Failed to schedule ANY alarm: ${e2.message}", e2)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Failed to schedule alarm: ${e.message}", e)
        }
    }
}
