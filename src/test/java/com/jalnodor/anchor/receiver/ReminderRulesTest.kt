/*
 * Checks the rules NotificationReceiver applies to a daily recurring task. A fired recurring alarm
 * posts a notification and sets the next alarm a day later with a higher notification count.
 * Delivering Mark done twice on one day records a single completion and moves the stored
 * reminderTime forward by exactly one calendar day. dailyTask stores the task directly through the
 * repository, and the intents go through deliver.
 */
package com.jalnodor.anchor.receiver

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.alarmManager
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.firedIntent
import com.jalnodor.anchor.repository
import com.jalnodor.anchor.scheduler.NotificationScheduler
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under fired reminders and their actions: the recurring chain and recurring completion. */
@RunWith(AndroidJUnit4::class)
class ReminderRulesTest {
    @get:Rule
    val appRule = AppTestRule()

    /**
     * Rounded down to a whole minute, then 60 minutes added: at 10:17:42 this gives 11:17:00.
     */
    private val inAnHour = (System.currentTimeMillis() / 60_000 + 60) * 60_000

    private fun dailyTask() = Task(
        title = "Walk", isRepeating = true, recurrenceFrequency = "daily",
        remindersEnabled = true, reminderTime = inAnHour
    ).also { runBlocking { repository().insertTask(it) } }

    @Test
    fun firedRecurringReminderPostsAndChainsTheNextDay() {
        // Scheduling a recurring reminder sets exactly one alarm, which is fired below.
        NotificationScheduler(app).scheduleRecurringReminder(dailyTask())
        val before = System.currentTimeMillis()
        deliver(alarmManager.scheduledAlarms.single().firedIntent())

        assertEquals(1, notifications.size)
        val next = alarmManager.scheduledAlarms.single()
        // The next alarm is about 86,400,000 ms after the delivery time, within 5 s.
        assertEquals(before + 86_400_000.0, next.triggerAtTime.toDouble(), 5_000.0)
        // A count of 2 marks the second notification in the chain.
        assertEquals(2, next.firedIntent().getIntExtra(NotificationReceiver.EXTRA_NOTIFICATION_COUNT, 0))
    }

    @Test
    fun markDoneTwiceOnOneDayRecordsOnceAndAdvancesTheReminderOneDay() {
        val task = dailyTask()
        val markDone = Intent(app, NotificationReceiver::class.java)
            .setAction(NotificationReceiver.ACTION_MARK_DONE)
            .putExtra(NotificationReceiver.EXTRA_TASK_ID, task.uuid)
        deliver(markDone)
        // The second delivery on the same day must add no history entry and no further step.
        deliver(markDone)

        val stored = runBlocking { repository().getTaskByIdSync(task.uuid)!! }
        assertEquals(1, stored.completionHistory.split(",").size)
        // Calendar's DAY_OF_MONTH step keeps the wall-clock time, where adding 86,400,000 ms would
        // not across a daylight-saving change.
        val tomorrow = Calendar.getInstance().apply { timeInMillis = inAnHour; add(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(tomorrow.timeInMillis, stored.reminderTime)
    }
}
