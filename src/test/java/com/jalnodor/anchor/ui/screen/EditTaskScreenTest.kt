package com.jalnodor.anchor.ui.screen

import android.app.AlarmManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.shown
import com.jalnodor.anchor.waitFor
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.receiver.NotificationReceiver
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** J2, J3, J7: the task editor and the reminder editor, driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class EditTaskScreenTest {
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getDatabase(app.application)


    private fun click(description: String): SemanticsNodeInteraction {
        compose.waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithContentDescription(description).performClick()
    }

    /** The editor scrolls on a small screen: bring the control into view before tapping it. */
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun titleField(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText("Title"))

    private fun task(title: String): Task? = runBlocking { db.taskDao().getAllTasksSync().find { it.title == title } }

    private fun reminders(task: Task): List<TaskReminder> = runBlocking { db.taskReminderDao().getRemindersByTaskSync(task.uuid) }

    private fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.application.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** The alarm set for [reminder]: a broadcast to NotificationReceiver carrying its id. */
    private fun alarmFor(reminder: TaskReminder) = alarms().singleOrNull {
        val intent = shadowOf(it.operation).savedIntent
        intent.component?.className == NotificationReceiver::class.java.name &&
            intent.getStringExtra("REMINDER_ID") == reminder.uuid
    }

    /** + in the Tasks tab, a title and optionally a quick reminder chip, then Save. */
    private fun addTask(title: String, quickChip: String? = null): Task {
        compose.waitFor { compose.shown("Default") }
        click("Add Task")
        titleField().performTextInput(title)
        quickChip?.let { tap(it) }
        click("Save")
        compose.waitFor { task(title) != null && compose.shown(title) }
        return task(title)!!
    }

    @Test
    fun editTaskChangesItsTitle() {
        val task = addTask("Buy milk")

        compose.onNodeWithText("Buy milk").performClick()
        titleField().performTextReplacement("Buy bread")
        click("Save")

        compose.waitFor { compose.shown("Buy bread") && !compose.shown("Buy milk") }
        compose.waitFor { task("Buy bread")?.uuid == task.uuid }
    }

    @Test
    fun deleteTaskFromEditorRemovesItAndItsReminders() {
        val task = addTask("Water plants", quickChip = "15m")
        compose.waitFor { reminders(task).size == 1 }
        val reminder = reminders(task).single()
        compose.waitFor { alarmFor(reminder)?.triggerAtMs == reminder.notificationTime }

        compose.onNodeWithText("Water plants").performClick()
        click("Delete task")

        compose.waitFor { task("Water plants") == null && !compose.shown("Water plants") }
        compose.waitFor { reminders(task).isEmpty() }
        assertEquals(null, alarmFor(reminder))
    }

    @Test
    fun addEditAndDeleteReminders() {
        val start = System.currentTimeMillis()
        val task = addTask("Call mom", quickChip = "15m")
        compose.waitFor { reminders(task).size == 1 }
        val quick = reminders(task).single()
        assertTrue(quick.notificationTime - start in 15 * 60_000L..16 * 60_000L)
        compose.waitFor { alarmFor(quick)?.triggerAtMs == quick.notificationTime }

        // Edit: the reminder editor starts two minutes ahead; picking date and time and saving moves the alarm.
        compose.onNodeWithText("Call mom").performClick()
        click("Edit reminder")
        tap("Change Date & Time")
        compose.onNode(hasText("Time: ", substring = true)).performClick()
        tap("OK")
        compose.waitFor { compose.shown("Select Date") }
        tap("OK")
        compose.waitFor { !compose.shown("Select Date") }
        click("Save")
        compose.waitFor { reminders(task).single().notificationTime < quick.notificationTime }
        val edited = reminders(task).single()
        assertEquals(quick.uuid, edited.uuid)
        assertTrue(edited.notificationTime - start in 60_000L..3 * 60_000L)
        compose.waitFor { alarmFor(edited)?.triggerAtMs == edited.notificationTime }

        // Delete it from the task editor: row and alarm go.
        click("Delete reminder")
        compose.waitFor { reminders(task).isEmpty() && compose.shown("No reminder set") }
        assertEquals(null, alarmFor(edited))

        // Add one by the date and time picker; it is stored and scheduled when the task is saved.
        tap("Add Reminder")
        tap("OK")
        compose.waitFor { !compose.shown("No reminder set") }
        click("Save")
        compose.waitFor { reminders(task).size == 1 }
        val picked = reminders(task).single()
        assertTrue(picked.notificationTime - start in 60_000L..3 * 60_000L)
        compose.waitFor { alarmFor(picked)?.triggerAtMs == picked.notificationTime }
    }

    @Test
    fun quickReminderStaysPendingUntilTheTaskIsSaved() {
        val task = addTask("Read book")
        compose.onNodeWithText("Read book").performClick()
        tap("30m")
        compose.waitFor { !compose.shown("No reminder set") }
        click("Back")

        compose.waitFor { compose.shown("Read book") }
        assertTrue(reminders(task).isEmpty())
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun pastReminderTimeIsRefusedWithSnackbar() {
        val task = addTask("Pay rent", quickChip = "5m")
        compose.waitFor { reminders(task).size == 1 }
        val stored = reminders(task).single()
        compose.onNodeWithText("Pay rent").performClick()
        click("Edit reminder")
        compose.waitFor { compose.shown("Edit Reminder") }

        // The picked wall-clock time, read in a zone five hours ahead, lies in the past.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(zone.getOffset(System.currentTimeMillis()) / 1000 + 5 * 3600)))
            click("Save")
            compose.waitFor { compose.shown("Reminder for non-recurring tasks cannot be in the past") }
        } finally {
            TimeZone.setDefault(zone)
        }
        assertTrue(compose.shown("Edit Reminder"))
        assertEquals(stored, reminders(task).single())
    }
}
