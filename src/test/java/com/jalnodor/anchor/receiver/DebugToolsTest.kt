package com.jalnodor.anchor.receiver

import android.app.Notification
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DebugToolsTest {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    private fun alarmFor(title: String) =
        alarmManager.scheduledAlarms.firstOrNull { it.firedIntent().getStringExtra("TASK_TITLE") == title }

    private fun posted(title: String) =
        notifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /** J24 */
    @Test
    fun debugButtonsGoThroughTheSchedulerAndTheReceiver() {
        compose.onNodeWithText("Settings").performClick()

        tap("Test Normal Notification")
        waitUntil { alarmFor("Test Normal Reminder") != null }
        alarmManager.fireAlarm(alarmFor("Test Normal Reminder")!!)
        waitUntil { posted("[TEST NORMAL] Test Normal Reminder") }

        tap("Test Important Notification")
        waitUntil { alarmFor("Test Important Reminder") != null }
        alarmManager.fireAlarm(alarmFor("Test Important Reminder")!!)
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == FullscreenReminderActivity::class.java.name }

        tap("Test Recurrence")
        waitUntil { alarmFor("Test Recurring Task") != null }
        assertTrue(alarmFor("Test Recurring Task")!!.firedIntent().getBooleanExtra("IS_RECURRING", false))

        tap("Force Normal Notification Now")
        waitUntil { posted("[FORCE LOCAL] Normal Notification") }

        tap("Force Normal Via Receiver Now")
        waitUntil { posted("Force Receiver Now") && posted("[FORCE RX FALLBACK] Force Receiver Now") }
        assertEquals(4, notifications.size)
    }
}
