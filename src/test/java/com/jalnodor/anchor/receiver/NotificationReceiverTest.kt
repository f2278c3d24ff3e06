/*
 * Checks NotificationReceiver against reminders that NotificationScheduler has set. Each test
 * stores a task and reminder with taskWithReminder. It then fires the alarm through the shadow
 * alarm manager, or hands intents to deliver, which returns only after the receiver's async work
 * is done. Results are read back through repository(), the shadow alarm list and the shadow
 * notification list. The tests cover posting, Mark done, Snooze, Dismiss and the paused setting.
 */
package com.jalnodor.anchor.receiver

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.alarmManager
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.firedIntent
import com.jalnodor.anchor.repository
import com.jalnodor.anchor.scheduler.NotificationScheduler
import com.jalnodor.anchor.waitWhileTimePasses
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationReceiverTest {
    @get:Rule
    val appRule = AppTestRule()

    @Test
    fun dueReminderPostsNotificationOnGroupChannelAndConsumesItsRow() {
        val (task, reminder) = taskWithReminder("Water plants")
        val alarm = alarmManager.scheduledAlarms.single()
        // The alarm is set for exactly the stored notificationTime.
        assertEquals(reminder.notificationTime, alarm.triggerAtTime)

        alarmManager.fireAlarm(alarm)
        // Firing removes the reminder row; the test waits for that before reading the
        // notification.
        waitWhileTimePasses { runBlocking { repository().getRemindersForTaskSync(task.uuid).isEmpty() } }

        val notification = notifications.single()
        // The channel is per group: "task_group_" followed by the task's groupId.
        assertEquals("task_group_${task.groupId}", notification.channelId)
        // "android.title" is the key behind Notification.EXTRA_TITLE.
        assertEquals("Water plants", notification.extras.getString("android.title"))
        assertEquals("Mark done", notification.actions.single().title)
    }

    /** Mark done from the notification; the task's other alarms go with it. */
    @Test
    fun markDoneCompletesTaskCancelsItsAlarmsAndClearsTheNotification() {
        val (task, _) = taskWithReminder("Pay rent")
        // A second reminder two minutes ahead. The one-minute reminder fires first, and this later
        // alarm is left pending so the test can see it cancelled.
        val later = TaskReminder(taskId = task.uuid, notificationTime = System.currentTimeMillis() + 120_000)
        runBlocking { repository().insertReminder(later) }
        NotificationScheduler(app).scheduleReminder(task, later)
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.minBy { it.triggerAtTime })
        waitWhileTimePasses { notifications.isNotEmpty() }

        // Sends the intent wrapped by the Mark done action's PendingIntent, the one a tap on the
        // action would send.
        deliver(shadowOf(notifications.single().actions.single().actionIntent).savedIntent)

        val stored = runBlocking { repository().getTaskByIdSync(task.uuid)!! }
        assertTrue(stored.isCompleted && stored.completedDate != null)
        assertTrue(notifications.isEmpty())
        // No alarms remain, so the task's later reminder alarm was cancelled along with the fired
        // one.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    /** Snooze and Dismiss as the full screen sends them. */
    @Test
    fun snoozeSchedulesAgainAfterStoredMinutesAndDismissClears() {
        // With 15 stored minutes, the snooze alarm is expected at before + 900,000 ms.
        runBlocking { repository().setImportantSnoozeMinutes(15) }
        val (task, reminder) = taskWithReminder("Stretch")
        val alarm = alarmManager.scheduledAlarms.single()
        // Builds the intents the fullscreen screen sends. The notification id must be the posted
        // notification's id, because the test expects Snooze and Dismiss to clear it.
        fun action(action: String) = Intent(app, NotificationReceiver::class.java).setAction(action)
            .putExtra(NotificationReceiver.EXTRA_TASK_ID, task.uuid)
            .putExtra(NotificationReceiver.EXTRA_NOTIFICATION_ID, task.uuid.hashCode() + 1)
            .putExtra(NotificationReceiver.EXTRA_REMINDER_ID, reminder.uuid)
            .putExtra(NotificationReceiver.EXTRA_IS_IMPORTANT, true)

        alarmManager.fireAlarm(alarm)
        waitWhileTimePasses { notifications.isNotEmpty() }
        val before = System.currentTimeMillis()
        deliver(action(NotificationReceiver.ACTION_SNOOZE))
        // There is a single alarm because the fired one is gone and only the snooze alarm is
        // pending.
        assertEquals(before + 15 * 60_000.0, alarmManager.scheduledAlarms.single().triggerAtTime.toDouble(), 5_000.0)
        // The snoozed row keeps its important flag.
        assertTrue(runBlocking { repository().getRemindersForTaskSync(task.uuid).single().isImportant })
        assertTrue(notifications.isEmpty())

        // The original alarm intent is delivered again so there is a notification for Dismiss to
        // clear.
        deliver(alarm.firedIntent())
        assertEquals(1, notifications.size)
        deliver(action(NotificationReceiver.ACTION_DISMISS))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun pausedNotificationsPostNothingUnlessForced() {
        runBlocking { repository().setNotificationsPaused(true) }
        taskWithReminder("Quiet hours")
        val fired = alarmManager.scheduledAlarms.single().firedIntent()

        deliver(fired)
        assertTrue(notifications.isEmpty())

        // A copy of the same fired intent, with the force flag added, posts even though
        // notifications are paused.
        deliver(Intent(fired).putExtra(NotificationReceiver.EXTRA_FORCE_DEBUG_NOTIFY, true))
        assertEquals(1, notifications.size)
    }
}
