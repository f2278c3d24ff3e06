/*
 * Drives FullscreenReminderActivity from a real fired reminder and checks the outcome. An
 * important reminder delivered to the receiver starts the activity and also posts on the important
 * channel. The screen shows the task title and vibrates with a pattern built from the extras. Its
 * Snooze and swipe-to-done controls write through the repository and finish the activity. The
 * intent the receiver started is launched twice, so each control runs on a fresh screen. A second
 * test launches the activity with explicit vibration extras and checks the pattern it builds
 * without a timeline string. createEmptyComposeRule is used because ActivityScenario, not the
 * rule, launches the activity.
 */
package com.jalnodor.anchor.receiver

import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.alarmManager
import com.jalnodor.anchor.firedIntent
import com.jalnodor.anchor.notificationAlarms
import com.jalnodor.anchor.repository
import com.jalnodor.anchor.waitWhileTimePasses
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FullscreenReminderActivityTest {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun importantReminderOpensFullScreenThatVibratesSnoozesAndDoneCompletesTheTask() {
        // taskWithReminder schedules with a 1000 ms interval and a 500 ms duration; together with
        // this timeline they give the [0, 500, 500] pattern checked below.
        val (task, _) = taskWithReminder("Take medicine", isImportant = true, vibrationPattern = "0.000-0.500")
        deliver(alarmManager.scheduledAlarms.single().firedIntent())
        // nextStartedActivity removes the start from the queue. Its intent is kept and reused for
        // both launches below.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FullscreenReminderActivity::class.java.name, started.component!!.className)
        // From Android 10 a start from the background can be blocked without an error: the notification is posted too.
        assertEquals(NotificationReceiver.CHANNEL_ID_IMPORTANT, notifications.single().channelId)

        ActivityScenario.launch<FullscreenReminderActivity>(started).use { scenario ->
            lateinit var activity: FullscreenReminderActivity
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Take medicine").assertIsDisplayed()
            val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
            assertTrue(vibrator.isVibrating)
            // The 1000 ms cycle with its first half on, looped.
            assertArrayEquals(longArrayOf(0, 500, 500), vibrator.pattern)
            // A repeat index of 0 loops the whole pattern from its start.
            assertEquals(0, vibrator.repeat)
            // Even though the pattern loops, vibration has stopped after 30 seconds of simulated
            // main-looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            assertFalse(vibrator.isVibrating)

            // Snooze on the screen sets the reminder again, the stored snooze minutes ahead.
            val before = System.currentTimeMillis()
            compose.onNodeWithText("Snooze").assertIsDisplayed().performClick()
            // Firing consumed the original reminder row, so a non-empty list means the snooze has
            // stored its new row.
            waitWhileTimePasses { runBlocking { repository().getRemindersForTaskSync(task.uuid) }.isNotEmpty() }
            val snoozed = runBlocking { repository().getRemindersForTaskSync(task.uuid) }.single()
            // The test sets no snooze minutes, so 10 is what the fresh store holds. The 5 s
            // tolerance absorbs the time spent waiting.
            assertEquals(before + 10 * 60_000.0, snoozed.notificationTime.toDouble(), 5_000.0)
            // Exactly one alarm is set for the new reminder's id.
            assertEquals(1, notificationAlarms("REMINDER_ID", snoozed.uuid).size)
            assertTrue(activity.isFinishing)
            // Snooze also clears the notification that was posted when the alarm fired.
            assertTrue(notifications.isEmpty())
        }

        ActivityScenario.launch<FullscreenReminderActivity>(started).use { scenario ->
            lateinit var activity: FullscreenReminderActivity
            scenario.onActivity { activity = it }
            // The search uses the unmerged tree, so the node that carries the description is found
            // itself. The swipe moves 400 px right from its centre over 300 ms.
            compose.onNodeWithContentDescription("Mark Done", useUnmergedTree = true)
                .performTouchInput { swipe(center, center + Offset(400f, 0f), 300) }
            waitWhileTimePasses { runBlocking { repository().getTaskByIdSync(task.uuid)!!.isCompleted } }
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun withoutTimelineTheCycleIsOnePulseDoubledAfterTheGap() {
        // Worked case: the pattern is a 0 ms start delay, a 200 ms pulse, the 100 ms gap, a second
        // 200 ms pulse, then 800 ms off. The off time is interval minus duration (1000 − 200), so
        // the doubled cycle lasts 1300 ms.
        val intent = Intent(app, FullscreenReminderActivity::class.java)
            .putExtra(FullscreenReminderActivity.EXTRA_VIBRATION_INTERVAL_MS, 1000)
            .putExtra(FullscreenReminderActivity.EXTRA_VIBRATION_DURATION_MS, 200)
            .putExtra(FullscreenReminderActivity.EXTRA_VIBRATION_PATTERN, "medium")
            .putExtra(FullscreenReminderActivity.EXTRA_DOUBLE_PULSE_ENABLED, true)
            .putExtra(FullscreenReminderActivity.EXTRA_DOUBLE_PULSE_GAP_MS, 100)
        // Closing at once is enough, because the pattern stays recorded on the shadow vibrator
        // after the activity ends.
        ActivityScenario.launch<FullscreenReminderActivity>(intent).close()

        assertArrayEquals(longArrayOf(0, 200, 100, 200, 800), shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
    }
}
