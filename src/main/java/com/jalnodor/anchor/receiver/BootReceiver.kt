/*
 * Rebuilds the app's scheduled work when a boot, locked boot or package-replaced broadcast
 * arrives. The receiver defers completion with goAsync, then on an IO coroutine opens the database
 * and builds a TaskRepository and a NotificationScheduler. It reads the app settings once, so
 * every scheduling call uses the same vibration, pattern and alarm values. One-off reminders are
 * re-armed first, then recurring task reminders, then the backup job if auto backup is on. The
 * pending broadcast result is finished whether the work succeeds or throws.
 */
package com.jalnodor.anchor.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.scheduler.NotificationScheduler
import com.jalnodor.anchor.worker.BackupWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Restores scheduled notifications/backups after reboot or app update.
 *
 * Reacts to boot, locked boot and package replacement, then re-schedules pending reminders,
 * recurring reminders and, if enabled, the [com.jalnodor.anchor.worker.BackupWorker].
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other action returns at once without touching the database.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        // goAsync lets the coroutine outlive onReceive; the result must be finished later or the
        // broadcast stays pending.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val database = AppDatabase.getDatabase(context)
                val repository = TaskRepository(
                    database.taskGroupDao(),
                    database.taskDao(),
                    database.taskCategoryDao(),
                    database.taskReminderDao(),
                    database.notificationSettingsDao(),
                    database.appSettingsDao(),
                    context
                )
                val notificationScheduler = NotificationScheduler(context)
                val appSettings = repository.getAppSettingsSync()
                val nowMillis = System.currentTimeMillis()

                // Indexing tasks by uuid gives constant-time lookup per reminder; if two tasks
                // share a uuid, the last one wins.
                val taskMap = repository.getAllTasksSync().associateBy { it.uuid }

                // Only future, unsent reminders are re-armed; a reminder due one millisecond
                // before nowMillis is skipped.
                repository
                    .getAllRemindersSync()
                    .asSequence()
                    .filter { !it.isNotified && it.notificationTime > nowMillis }
                    .forEach { reminder ->
                        val task = taskMap[reminder.taskId]
                        // Reminders whose task is missing or already completed are not scheduled.
                        if (task != null && !task.isCompleted) {
                            notificationScheduler.scheduleReminder(
                                task,
                                reminder,
                                appSettings.importantVibrationIntervalMs,
                                appSettings.importantVibrationDurationMs,
                                appSettings.importantDoublePulseEnabled,
                                appSettings.importantDoublePulseGapMs,
                                appSettings.vibrationPattern,
                                appSettings.alarmDuration
                            )
                        }
                    }

                // Recurring reminders are not filtered by time, only by the task's
                // remindersEnabled flag.
                repository
                    .getRepeatingTasksSync()
                    .asSequence()
                    .filter { it.remindersEnabled }
                    .forEach { task ->
                        notificationScheduler.scheduleRecurringReminder(
                            task,
                            appSettings.importantVibrationIntervalMs,
                            appSettings.importantVibrationDurationMs,
                            appSettings.importantDoublePulseEnabled,
                            appSettings.importantDoublePulseGapMs,
                            appSettings.vibrationPattern,
                            appSettings.alarmDuration
                        )
                    }

                if (appSettings.autoBackupEnabled) {
                    BackupWorker.scheduleBackup(
                        context,
                        appSettings.autoBackupInterval,
                        appSettings.autoBackupIntervalUnit,
                        appSettings.autoBackupTimeOfDay
                    )
                }

                Log.d(TAG, "Reschedule complete after action=$action")
            } catch (e: Exception) {
                // Any exception ends the remaining scheduling steps, so work after the failing
                // call is not restored.
                Log.e(TAG, "Failed to restore schedules after reboot/update", e)
            } finally {
                // Runs on both success and failure, releasing the broadcast taken by goAsync.
                pendingResult.finish()
            }
        }
    }
}
