/*
 * Runs the periodic auto-backup and manages its single WorkManager entry. scheduleBackup enqueues
 * one uniquely named periodic request, with the first run delayed to the chosen time of day or to
 * the next whole hour. Each run of doWork re-reads stored settings and backs up only when the
 * stored schedule says a backup is due. It saves autoBackupLastRun only after a backup succeeds.
 * cancelBackup removes the entry by the same unique name.
 */
package com.jalnodor.anchor.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalnodor.anchor.backup.BackupManager
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.AppSettings
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Created by WorkManager for each periodic run.
 */
class BackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // Get settings
            val database = AppDatabase.getDatabase(applicationContext)
            val appSettingsDao = database.appSettingsDao()
            // When no settings row exists, defaults are saved, so later reads find one. With the
            // default autoBackupEnabled value, the run may end at the next check.
            val settings = appSettingsDao.getSettingsSync() ?: AppSettings().also {
                appSettingsDao.saveSettings(it)
            }

            if (!settings.autoBackupEnabled) {
                return Result.success()
            }

            val lastBackupTime = settings.autoBackupLastRun
            // A stored interval below 1 counts as 1 here, matching the clamp used when scheduling.
            val intervalValue = settings.autoBackupInterval.coerceAtLeast(1)
            val nowMillis = System.currentTimeMillis()
            // Hourly mode is due on the first run or once interval hours have passed. For example,
            // 6 hours is 21,600,000 ms.
            val backupDue = if (settings.autoBackupIntervalUnit == "hours") {
                lastBackupTime == 0L || nowMillis - lastBackupTime >= intervalValue * 3600000L
            } else {
                if (lastBackupTime == 0L) {
                    true
                } else {
                    val zone = ZoneId.systemDefault()
                    val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
                    val lastBackup = Instant.ofEpochMilli(lastBackupTime).atZone(zone)
                    // The target is today's midnight plus timeOfDay minutes. When now is earlier
                    // than that, yesterday's target is used instead.
                    var targetTime = now.toLocalDate().atStartOfDay(zone).plusMinutes(settings.autoBackupTimeOfDay.toLong())
                    if (now.isBefore(targetTime)) {
                        targetTime = targetTime.minusDays(1)
                    }
                    val lastBackupDate = lastBackup.toLocalDate()
                    val targetDate = targetTime.toLocalDate()
                    // Counts calendar dates, not 24-hour spans, between the last backup and the
                    // target.
                    val daysSinceLastBackup = ChronoUnit.DAYS.between(lastBackupDate, targetDate)
                    // Due only when the last backup is strictly before the target and enough days
                    // have passed. For example, timeOfDay 120, interval 1, now at 01:00 on day 10:
                    // the target is day 9 at 02:00, and a last backup on day 8 at 03:00 gives 1
                    // day, so the backup is due.
                    !lastBackup.isAfter(targetTime) && !lastBackup.isEqual(targetTime) && daysSinceLastBackup >= intervalValue
                }
            }

            if (!backupDue) {
                Log.d(TAG, "Backup skipped, schedule window not elapsed")
                return Result.success()
            } 

            val backupManager = BackupManager(applicationContext)
            val backupUri = backupManager.backupAll()

            // A null URI is treated as failure. The last-run time stays unchanged and WorkManager
            // retries.
            if (backupUri == null) {
                Log.e(TAG, "Auto backup failed")
                return Result.retry()
            }

            // Only a successful backup records the last-run time. The failure paths above return
            // without saving.
            val updatedSettings = settings.copy(
                autoBackupLastRun = System.currentTimeMillis()
            )
            appSettingsDao.saveSettings(updatedSettings)

            Log.d(TAG, "Auto backup completed: $backupUri")

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Backup work failed", e)
            // Any exception also retries without touching the stored settings.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "BackupWorker"
        private const val WORK_NAME_BACKUP = "auto_backup_work"

        fun scheduleBackup(context: Context, interval: Int, intervalUnit: String, timeOfDay: Int) {
            val workManager = WorkManager.getInstance(context)

            // A non-positive interval returns without enqueueing, and any existing work is left in
            // place.
            if (interval <= 0) {
                return
            }

            // Calculate initial delay before the first run
            val initialDelayMillis = if (intervalUnit == "days") {
                // "days" aims the first run at timeOfDay. Any other unit waits for the next whole
                // hour.
                calculateInitialDelayToTimeOfDay(timeOfDay)
            } else {
                calculateInitialDelayForHourly(interval, context)
            }

            // Daily mode always runs once per day, and doWork decides whether enough days have
            // passed. For example, with interval 3, the work runs daily and backs up about every
            // third day.
            val periodicInterval = if (intervalUnit == "days") 1L else interval.coerceAtLeast(1).toLong()
            val periodicTimeUnit = if (intervalUnit == "days") {
                TimeUnit.DAYS
            } else {
                TimeUnit.HOURS
            }

            // Create constraints
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .build()

            // Create periodic task
            val backupRequest = PeriodicWorkRequestBuilder<BackupWorker>(
                periodicInterval,
                periodicTimeUnit,
                15,
                TimeUnit.MINUTES // Flex interval
            )
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()

            // The unique name with UPDATE changes the spec of any existing work under this name
            // instead of adding a second entry.
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME_BACKUP,
                ExistingPeriodicWorkPolicy.UPDATE,
                backupRequest
            )

            Log.d(TAG, "Scheduled backup: interval=$interval, unit=$intervalUnit, timeOfDay=${formatTimeOfDay(timeOfDay)}, initialDelayMs=$initialDelayMillis")
        }

        fun cancelBackup(context: Context) {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(WORK_NAME_BACKUP)
            Log.d(TAG, "Cancelled periodic backup")
        }

        /**
         * Splits minutes into hour and minute, then moves to tomorrow if that time has passed. For
         * example, 120 at 03:00 gives tomorrow at 02:00, a 23-hour delay.
         */
        private fun calculateInitialDelayToTimeOfDay(timeOfDay: Int): Long {
            val now = Calendar.getInstance()
            val target = Calendar.getInstance()

            // Set target to today at the specified time
            target.set(Calendar.HOUR_OF_DAY, timeOfDay / 60)
            target.set(Calendar.MINUTE, timeOfDay % 60)
            target.set(Calendar.SECOND, 0)
            target.set(Calendar.MILLISECOND, 0)

            // before() is strict, so a target equal to now stays today and gives a delay of 0.
            if (target.before(now)) {
                target.add(Calendar.DAY_OF_MONTH, 1)
            }

            return target.timeInMillis - now.timeInMillis
        }

        private fun calculateInitialDelayForHourly(interval: Int, context: Context): Long {
            val now = Calendar.getInstance()
            val target = Calendar.getInstance()

            // For hourly backups, start at the beginning of the next hour
            target.add(Calendar.HOUR_OF_DAY, 1)
            // After adding one hour, the minutes and seconds are zeroed. For example, 14:37:20
            // becomes 15:00:00.
            target.set(Calendar.MINUTE, 0)
            target.set(Calendar.SECOND, 0)
            target.set(Calendar.MILLISECOND, 0)

            // The result never goes below 0.
            return (target.timeInMillis - now.timeInMillis).coerceAtLeast(0L)
        }

        /**
         * Two-digit hours and minutes. For example, 125 gives "02:05".
         */
        fun formatTimeOfDay(minutes: Int): String {
            val hours = minutes / 60
            val mins = minutes % 60
            return String.format("%02d:%02d", hours, mins)
        }
    }
}
