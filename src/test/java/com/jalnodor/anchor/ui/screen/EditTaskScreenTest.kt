/*
 * Drives the task editor and the reminder editor through MainActivity's Compose tree. Results are
 * checked in Room through AppDatabase's DAOs, and alarms through notificationAlarms keyed by
 * REMINDER_ID. Each test adds a task with the addTask helper, sometimes with a quick reminder
 * chip. It then edits, deletes or adds reminders and waits until both the stored row and the
 * alarm's trigger time agree. The screen qualifier fixes the window at 411 by 891 dp so the
 * controls lay out the same way each run. One test swaps the default time zone and restores it in
 * a finally block.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.addTask
import com.jalnodor.anchor.alarmManager
import com.jalnodor.anchor.clickByDescription
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.notificationAlarms
import com.jalnodor.anchor.scrollToAndClick
import com.jalnodor.anchor.shown
import com.jalnodor.anchor.task
import com.jalnodor.anchor.waitFor
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The task editor and the reminder editor, driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class EditTaskScreenTest {
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the database is looked up on each access.
     */
    private val db get() = AppDatabase.getDatabase(app.application)

    /**
     * The editable field that matches the text "Title", rather than any plain label with that
     * text.
     */
    private fun titleField(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText("Title"))

    private fun reminders(task: Task): List<TaskReminder> = runBlocking { db.taskReminderDao().getRemindersByTaskSync(task.uuid) }

    /** The alarm set for [reminder]: a broadcast to NotificationReceiver carrying its id. */
    private fun alarmFor(reminder: TaskReminder) = notificationAlarms("REMINDER_ID", reminder.uuid).singleOrNull()

    @Test
    fun editTaskChangesItsTitle() {
        val task = compose.addTask("Buy milk")

        compose.onNodeWithText("Buy milk").performClick()
        titleField().performTextReplacement("Buy bread")
        compose.clickByDescription("Save")

        compose.waitFor { compose.shown("Buy bread") && !compose.shown("Buy milk") }
        // The same uuid shows the task was renamed in place, not replaced.
        compose.waitFor { task("Buy bread")?.uuid == task.uuid }
    }

    @Test
    fun deleteTaskFromEditorRemovesItAndItsReminders() {
        val task = compose.addTask("Water plants", quickChip = "15m")
        compose.waitFor { reminders(task).size == 1 }
        val reminder = reminders(task).single()
        // The alarm must be set for exactly the reminder's stored time before deletion is tested.
        compose.waitFor { alarmFor(reminder)?.triggerAtMs == reminder.notificationTime }

        compose.onNodeWithText("Water plants").performClick()
        compose.clickByDescription("Delete task")

        compose.waitFor { task("Water plants") == null && !compose.shown("Water plants") }
        compose.waitFor { reminders(task).isEmpty() }
        // Deleting the task also cancelled its reminder's alarm.
        assertEquals(null, alarmFor(reminder))
    }

    @Test
    fun addEditAndDeleteReminders() {
        val start = System.currentTimeMillis()
        val task = compose.addTask("Call mom", quickChip = "15m")
        compose.waitFor { reminders(task).size == 1 }
        val quick = reminders(task).single()
        // The 15m chip lands 15 to 16 minutes after start; the extra minute covers rounding and
        // the time the UI takes.
        assertTrue(quick.notificationTime - start in 15 * 60_000L..16 * 60_000L)
        compose.waitFor { alarmFor(quick)?.triggerAtMs == quick.notificationTime }

        // Edit: the reminder editor starts two minutes ahead; picking date and time and saving moves the alarm.
        compose.onNodeWithText("Call mom").performClick()
        compose.clickByDescription("Edit reminder")
        compose.scrollToAndClick("Change Date & Time")
        // Opens the time picker and accepts its default. The date picker follows and is accepted
        // too.
        compose.onNode(hasText("Time: ", substring = true)).performClick()
        compose.scrollToAndClick("OK")
        compose.waitFor { compose.shown("Select Date") }
        compose.scrollToAndClick("OK")
        compose.waitFor { !compose.shown("Select Date") }
        compose.clickByDescription("Save")
        // The editor starts two minutes ahead, so the saved time falls below the 15-minute quick
        // one; the wait keys on that drop.
        compose.waitFor { reminders(task).single().notificationTime < quick.notificationTime }
        val edited = reminders(task).single()
        // The same uuid shows the row was updated rather than replaced.
        assertEquals(quick.uuid, edited.uuid)
        // A window of 1 to 3 minutes around the editor's two-minute default.
        assertTrue(edited.notificationTime - start in 60_000L..3 * 60_000L)
        compose.waitFor { alarmFor(edited)?.triggerAtMs == edited.notificationTime }

        // Delete it from the task editor: row and alarm go.
        compose.clickByDescription("Delete reminder")
        compose.waitFor { reminders(task).isEmpty() && compose.shown("No reminder set") }
        assertEquals(null, alarmFor(edited))

        // Add one by the date and time picker; it is stored and scheduled when the task is saved.
        compose.scrollToAndClick("Add Reminder")
        compose.scrollToAndClick("OK")
        compose.waitFor { !compose.shown("No reminder set") }
        compose.clickByDescription("Save")
        compose.waitFor { reminders(task).size == 1 }
        val picked = reminders(task).single()
        // The pickers' defaults also land 1 to 3 minutes ahead.
        assertTrue(picked.notificationTime - start in 60_000L..3 * 60_000L)
        compose.waitFor { alarmFor(picked)?.triggerAtMs == picked.notificationTime }
    }

    @Test
    fun quickReminderStaysPendingUntilTheTaskIsSaved() {
        val task = compose.addTask("Read book")
        compose.onNodeWithText("Read book").performClick()
        // The chip is picked inside the editor, which is then left with Back instead of Save.
        compose.scrollToAndClick("30m")
        compose.waitFor { !compose.shown("No reminder set") }
        compose.clickByDescription("Back")

        compose.waitFor { compose.shown("Read book") }
        assertTrue(reminders(task).isEmpty())
        // Nothing was stored or scheduled, so the quick reminder was dropped with the unsaved
        // edit.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun pastReminderTimeIsRefusedWithSnackbar() {
        val task = compose.addTask("Pay rent", quickChip = "5m")
        compose.waitFor { reminders(task).size == 1 }
        val stored = reminders(task).single()
        compose.onNodeWithText("Pay rent").performClick()
        compose.clickByDescription("Edit reminder")
        compose.waitFor { compose.shown("Edit Reminder") }

        // The picked wall-clock time, read in a zone five hours ahead, lies in the past.
        val zone = TimeZone.getDefault()
        try {
            // The new zone's offset is the current offset plus 5 × 3600 s. Worked example: a
            // reminder at 14:05 in UTC+1 is 13:05Z, but 14:05 read in UTC+6 is 08:05Z, five hours
            // in the past.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(zone.getOffset(System.currentTimeMillis()) / 1000 + 5 * 3600)))
            compose.clickByDescription("Save")
            compose.waitFor { compose.shown("Reminder for non-recurring tasks cannot be in the past") }
        } finally {
            // Restoring the zone keeps the shifted offset from leaking into later tests.
            TimeZone.setDefault(zone)
        }
        assertTrue(compose.shown("Edit Reminder"))
        // The refused save left the stored reminder untouched.
        assertEquals(stored, reminders(task).single())
    }
}
