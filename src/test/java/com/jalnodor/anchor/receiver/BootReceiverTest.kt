/*
 * Stores three things: a one-off task with one future and one past reminder, a daily recurring
 * task with a reminder time, and auto backup switched on. It then delivers ACTION_BOOT_COMPLETED.
 * The test checks that the alarms are exactly those for the future reminder and the recurring
 * reminder, and that the auto backup work is enqueued again.
 */
package com.jalnodor.anchor.receiver

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.alarmManager
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BootReceiverTest {
    @get:Rule
    val appRule = AppTestRule()

    @Test
    fun bootReschedulesFutureRemindersRecurringRemindersAndAutoBackup() {
        // Rounded down to a whole minute, then an hour added; for example, 10:17:42 gives
        // 11:17:00.
        val inAnHour = (System.currentTimeMillis() / 60_000 + 60) * 60_000
        runBlocking {
            val repository = repository()
            repository.saveAppSettings(repository.getAppSettingsSync().copy(autoBackupEnabled = true))
            val oneOff = Task(title = "Dentist").also { repository.insertTask(it) }
            repository.insertReminder(TaskReminder(taskId = oneOff.uuid, notificationTime = inAnHour))
            // Two hours before inAnHour lies an hour in the past; the expected list below leaves
            // it out.
            repository.insertReminder(TaskReminder(taskId = oneOff.uuid, notificationTime = inAnHour - 7_200_000))
            repository.insertTask(
                Task(
                    title = "Walk", isRepeating = true, recurrenceFrequency = "daily",
                    remindersEnabled = true, reminderTime = inAnHour + 60_000
                )
            )
        }

        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))

        // Exactly these two trigger times: the past reminder got no alarm, and the recurring
        // task's reminderTime is scheduled as stored.
        assertEquals(listOf(inAnHour, inAnHour + 60_000), alarmManager.scheduledAlarms.map { it.triggerAtTime }.sorted())
        // single() also fails unless exactly one work item exists under that name.
        val backup = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_backup_work").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, backup.state)
    }
}
