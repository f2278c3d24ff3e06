/*
 * Presses the five debug buttons on the Settings screen in MainActivity and checks what each one
 * causes: a scheduled alarm, a posted notification, or a fullscreen activity start. The three
 * "Test" buttons only schedule. The test finds each alarm by its TASK_TITLE extra and fires it by
 * hand through the shadow alarm manager, then waits for the result the receiver produces. The two
 * "Force" buttons post without an alarm. AppTestRule runs at order 0, before the compose rule
 * launches MainActivity at order 1.
 */
package com.jalnodor.anchor.receiver

import android.app.Notification
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.alarmManager
import com.jalnodor.anchor.firedIntent
import com.jalnodor.anchor.notificationAlarms
import com.jalnodor.anchor.scrollToAndClick
import com.jalnodor.anchor.waitWhileTimePasses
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

    /**
     * The first alarm whose TASK_TITLE extra equals title, or null while the button's scheduling
     * has not landed yet.
     */
    private fun alarmFor(title: String) = notificationAlarms("TASK_TITLE", title).firstOrNull()

    /**
     * An exact match on the notification's EXTRA_TITLE, read as a CharSequence and converted to
     * String; a null title never matches.
     */
    private fun posted(title: String) =
        notifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    @Test
    fun debugButtonsGoThroughTheSchedulerAndTheReceiver() {
        compose.onNodeWithText("Settings").performClick()

        compose.scrollToAndClick("Test Normal Notification")
        waitWhileTimePasses { alarmFor("Test Normal Reminder") != null }
        // The !! holds because the wait on the line above only returns once the alarm exists.
        alarmManager.fireAlarm(alarmFor("Test Normal Reminder")!!)
        waitWhileTimePasses { posted("[TEST NORMAL] Test Normal Reminder") }

        compose.scrollToAndClick("Test Important Notification")
        waitWhileTimePasses { alarmFor("Test Important Reminder") != null }
        alarmManager.fireAlarm(alarmFor("Test Important Reminder")!!)
        waitWhileTimePasses {
            // The peek leaves the recorded start in the queue. The important path must both start
            // FullscreenReminderActivity and post its own notification.
            shadowOf(app).peekNextStartedActivity()?.component?.className == FullscreenReminderActivity::class.java.name &&
                posted("Important Reminder")
        }

        compose.scrollToAndClick("Test Recurrence")
        waitWhileTimePasses { alarmFor("Test Recurring Task") != null }
        // The recurrence button is only checked for the IS_RECURRING extra on the alarm's intent;
        // it is never fired.
        assertTrue(alarmFor("Test Recurring Task")!!.firedIntent().getBooleanExtra("IS_RECURRING", false))

        compose.scrollToAndClick("Force Normal Notification Now")
        waitWhileTimePasses { posted("[FORCE LOCAL] Normal Notification") }

        compose.scrollToAndClick("Force Normal Via Receiver Now")
        // The via-receiver button yields two notifications, one titled plainly and one with the
        // fallback prefix.
        waitWhileTimePasses { posted("Force Receiver Now") && posted("[FORCE RX FALLBACK] Force Receiver Now") }
        // Five notifications in total: the normal test one, the important one, the forced local
        // one and the two from the receiver path.
        assertEquals(5, notifications.size)
    }
}
