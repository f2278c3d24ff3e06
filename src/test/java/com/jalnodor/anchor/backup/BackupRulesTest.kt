/*
 * Checks the backup rules without the UI: when BackupWorker finds a backup due, what restoring a
 * backup does to data, the pause flag and alarms, and how listed backups get their timestamps.
 * Each case writes AppSettings or rows straight into Room. It then calls the worker, BackupManager
 * or TaskViewModel, and reads back Room, the alarm shadow or the files. backsUp detects a backup
 * only through a changed autoBackupLastRun.
 */
package com.jalnodor.anchor.backup

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.notificationAlarms
import com.jalnodor.anchor.repository
import com.jalnodor.anchor.runBackupWorker
import com.jalnodor.anchor.stubs.LocalFolderDocumentsProvider
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import com.jalnodor.anchor.waitWhileTimePasses
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackupRulesTest {
    /**
     * There is no compose rule, so no order is needed. The rule still resets Room and WorkManager
     * and grants permissions.
     */
    @get:Rule
    val app = AppTestRule()

    private val db get() = AppDatabase.getDatabase(app.application)

    private val hour = 3_600_000L

    /** Stores the schedule, runs the worker and tells whether it wrote a backup. */
    private fun backsUp(unit: String, interval: Int, lastRunAgo: Long, timeOfDay: Int = 120): Boolean {
        // Kept for the final comparison, because a backup run stores a new autoBackupLastRun in
        // its place.
        val lastRun = System.currentTimeMillis() - lastRunAgo
        runBlocking {
            db.appSettingsDao().saveSettings(
                AppSettings(
                    autoBackupEnabled = true, autoBackupIntervalUnit = unit, autoBackupInterval = interval,
                    autoBackupTimeOfDay = timeOfDay, autoBackupLastRun = lastRun,
                )
            )
        }
        runBackupWorker(app.application)
        return runBlocking { db.appSettingsDao().getSettingsSync()!!.autoBackupLastRun } != lastRun
    }

    @Test
    fun workerBacksUpOnlyWhenHoursHavePassed() {
        // With a 6-hour interval, 5 hours since the last run is too early and 7 hours is past it.
        assertFalse(backsUp("hours", 6, lastRunAgo = 5 * hour))
        assertEquals(true, backsUp("hours", 6, lastRunAgo = 7 * hour))
    }

    @Test
    fun workerBacksUpDailyAtTheTimeOfDaySlotOnceIntervalDaysHavePassed() {
        // A zone in which it is now about 12:00, so the slots below lie before or after now.
        val utc = ZonedDateTime.now(ZoneOffset.UTC)
        // Example: at 09:30 UTC the offset is 720 - 570 = 150 minutes, giving local 12:00. At
        // 20:00 UTC it is 720 - 1200 = -480, also giving 12:00.
        val offsetMinutes = 12 * 60 - (utc.hour * 60 + utc.minute)
        // Saved so the finally block can put the default zone back for later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)))
        try {
            // Last run yesterday 12:00: today's 11:00 slot has passed since, today's 13:00 slot not yet.
            assertEquals(true, backsUp("days", 1, lastRunAgo = 24 * hour, timeOfDay = 11 * 60))
            // timeOfDay counts minutes from midnight, so 13 * 60 = 780 is 13:00, an hour after the
            // zone's current 12:00.
            assertFalse(backsUp("days", 1, lastRunAgo = 24 * hour, timeOfDay = 13 * 60))
            // Last run after today's slot: not again today.
            assertFalse(backsUp("days", 1, lastRunAgo = hour / 2, timeOfDay = 11 * 60))
            // Every 2 days: one day since the last run is not enough.
            assertFalse(backsUp("days", 2, lastRunAgo = 24 * hour, timeOfDay = 11 * 60))
            // 48 hours on a 2-day interval: the interval has passed and today's 11:00 slot is
            // behind now, so it backs up.
            assertEquals(true, backsUp("days", 2, lastRunAgo = 48 * hour, timeOfDay = 11 * 60))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Restore replaces the data with the backup's, unpauses notifications and schedules the restored reminders. */
    @Test
    fun restoreReplacesDataUnpausesAndReschedules() {
        val group = TaskGroup(name = "Home")
        val task = Task(title = "Water plants", groupId = group.uuid)
        // The backup captures the task, a reminder an hour ahead and the paused flag; backupAll
        // returns the file's path.
        val path = runBlocking {
            repository().insertGroup(group)
            repository().insertTask(task)
            repository().insertReminder(TaskReminder(taskId = task.uuid, notificationTime = System.currentTimeMillis() + hour))
            repository().setNotificationsPaused(true)
            BackupManager(app.application).backupAll()!!
        }
        // Changes made after the backup that the restore must undo: one task removed and one
        // added.
        runBlocking {
            db.taskDao().deleteTask(task)
            repository().insertTask(Task(title = "Added later", groupId = group.uuid))
        }

        var restored: Boolean? = null
        // The result arrives through the callback, and waitWhileTimePasses moves the main looper's
        // clock so the delay() inside the restore can finish.
        TaskViewModel(repository()).restoreFromBackup(path) { restored = it }
        waitWhileTimePasses { restored != null }

        assertEquals(true, restored)
        // Only the backup's task remains; the task added later is gone, not merged in.
        assertEquals(listOf("Water plants"), runBlocking { db.taskDao().getAllTasksSync().map { it.title } })
        assertFalse(runBlocking { db.appSettingsDao().getSettingsSync()!!.notificationsPaused })
        // The restored reminder is still an hour ahead, so it gets a NotificationReceiver alarm
        // again, carrying the task title.
        assertTrue(notificationAlarms("TASK_TITLE", "Water plants").isNotEmpty())
    }

    /** Backups in the picked folder and in internal storage are dated by their names, newest first. */
    @Test
    fun listedBackupsAreDatedByTheirNames() {
        val uri = LocalFolderDocumentsProvider.treeUri(app.application, "Backups")
        // Only the names matter for the listing; the "{}" content is never compared.
        File(LocalFolderDocumentsProvider.baseDir(app.application), "Backups/backup_2026-01-02_030405.json").writeText("{}")
        File(app.application.filesDir, "task_backups").apply { mkdirs() }.resolve("backup_2026-03-04_050607.json").writeText("{}")
        runBlocking { db.appSettingsDao().saveSettings(AppSettings(backupDirectoryUri = uri.toString())) }

        val listed = runBlocking { BackupManager(app.application).getBackupFiles() }

        val expected = listOf(LocalDateTime.of(2026, 3, 4, 5, 6, 7), LocalDateTime.of(2026, 1, 2, 3, 4, 5))
        // The dates in the names are read as local times in the default zone. The March file comes
        // first even though the January one sits in the picked folder.
        assertEquals(expected.map { it.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }, listed.map { it.timestamp })
    }
}
