/*
 * Drives the Recurring tab and the stats screen through MainActivity. Tasks are seeded straight
 * into the DAO or created through the editor. Results are checked in the store with the task
 * helper, in the UI with shown and node positions, and in alarms through notificationAlarms keyed
 * by TASK_ID. The tests cover creating a recurring task, once-per-day completion and reopening,
 * the stats counts with Pause and Resume, and reordering that persists across tab switches.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.clickByDescription
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.dragHandle
import com.jalnodor.anchor.notificationAlarms
import com.jalnodor.anchor.shown
import com.jalnodor.anchor.task
import com.jalnodor.anchor.topOf
import com.jalnodor.anchor.waitFor
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Recurring tab and the stats screen, driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
class RecurringTasksScreenTest {
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getDatabase(app.application)

    private val hour = 3_600_000L
    /**
     * 86,400,000 ms, used to place history entries whole days back.
     */
    private val day = 24 * hour

    /** Stores the tasks, then opens the Recurring tab. */
    private fun seed(vararg tasks: Task) {
        // Rows are inserted through the DAO, bypassing the UI. The tab is opened afterwards so the
        // list shows them, and the helper waits until every title is on screen.
        runBlocking { tasks.forEach { db.taskDao().insertTask(it) } }
        compose.onNodeWithText("Recurring").performClick()
        compose.waitFor { tasks.all { compose.shown(it.title) } }
    }

    /** A daily recurring task, reminders on, its reminder an hour ahead. */
    private fun recurring(title: String, orderIndex: Int = 0, history: String = "", completedDate: Long? = null) = Task(
        title = title, isRepeating = true, recurrenceFrequency = "Daily", remindersEnabled = true,
        reminderTime = System.currentTimeMillis() + hour, orderIndex = orderIndex, completionHistory = history,
        completedDate = completedDate, isCompleted = completedDate != null,
    )

    /** Ticks the first row and waits until the store and the list show it [done] or open. */
    private fun tick(done: Boolean) {
        // Takes the first toggleable node, so the callers must make "Stretch" the first row
        // (orderIndex 0).
        compose.onAllNodes(isToggleable())[0].performClick()
        // The wait needs both the stored flag and the number of checked toggles to match: one when
        // done, none when open.
        compose.waitFor { task("Stretch")!!.isCompleted == done && compose.onAllNodes(isOn()).fetchSemanticsNodes().size == (if (done) 1 else 0) }
    }

    /** Whether a recurring alarm for [task] is set: a broadcast to NotificationReceiver carrying its id. */
    private fun alarmSet(task: Task) = notificationAlarms("TASK_ID", task.uuid).isNotEmpty()

    @Test
    fun addRecurringTaskWithItsPatternAndReminder() {
        compose.onNodeWithText("Recurring").performClick()
        compose.clickByDescription("Add Task")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Water plants")
        // Frequency and Interval hold prefilled text, so they are replaced; Title and Days of week
        // start empty and are typed into.
        compose.onNode(hasSetTextAction() and hasText("Frequency")).performTextReplacement("Weekly")
        compose.onNode(hasSetTextAction() and hasText("Interval")).performTextReplacement("2")
        compose.onNode(hasSetTextAction() and hasText("Days of week")).performTextInput("MON,THU")
        // The switch has no text of its own, so it is found by its label sibling and scrolled into
        // view before the click.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Fullscreen alert with vibration"))).performScrollTo().performClick()
        compose.clickByDescription("Save")

        compose.waitFor { task("Water plants") != null && compose.shown("Water plants") }
        val stored = task("Water plants")!!
        assertTrue(stored.isRepeating && stored.remindersEnabled && stored.isImportantReminder && stored.reminderTime != null)
        // The interval is compared as text, so a single list check covers all three fields.
        assertEquals(listOf("Weekly", "2", "MON,THU"), listOf(stored.recurrenceFrequency, "${stored.recurrenceInterval}", stored.recurrenceDaysOfWeek))
        compose.waitFor { alarmSet(stored) }
        compose.onNodeWithText("Tasks").performClick()
        compose.waitFor { compose.shown("Default") }
        // Recurring tasks do not appear on the Tasks tab.
        assertTrue(!compose.shown("Water plants"))
    }

    @Test
    fun completingRecordsOncePerDayAdvancesTheReminderAndReopensOnTheNextDay() {
        // Noon yesterday in the local zone, safely inside the previous calendar day.
        val yesterday = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val fresh = recurring("Stretch")
        seed(fresh, recurring("Read", orderIndex = 1, history = "$yesterday", completedDate = yesterday))
        // Done on an earlier day: open again.
        compose.waitFor { !task("Read")!!.isCompleted }

        tick(done = true)
        val done = task("Stretch")!!
        assertEquals(1, done.completionHistory.split(",").size)
        val tomorrow = Calendar.getInstance().apply { timeInMillis = fresh.reminderTime!!; add(Calendar.DAY_OF_MONTH, 1) }
        // Completion moves the reminder one calendar day past its seeded time.
        assertEquals(tomorrow.timeInMillis, done.reminderTime)

        // Undo and tick again the same day: no second entry, no second step.
        tick(done = false)
        tick(done = true)
        // Undoing and ticking again on the same day leaves the history and the reminder time
        // unchanged.
        assertEquals(done.completionHistory, task("Stretch")!!.completionHistory)
        assertEquals(done.reminderTime, task("Stretch")!!.reminderTime)
    }

    @Test
    fun statsShowCountsAndResumePauseAndEdit() {
        val now = System.currentTimeMillis()
        // The history holds entries 40, 10 and 1 days old. That gives Total 3, Last 7 days 1 (the
        // one-day entry) and Last 30 days 2 (the 10-day and one-day entries). Reminders are off,
        // so the stats screen shows paused.
        val stretch = recurring("Stretch", history = "${now - 40 * day},${now - 10 * day},${now - day}").copy(remindersEnabled = false)
        seed(stretch)
        compose.onNodeWithText("Stretch").performClick()
        compose.waitFor { compose.shown("Task Stats") }
        listOf("Total" to "3", "Last 7 days" to "1", "Last 30 days" to "2").forEach { (label, value) ->
            compose.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()
        }
        // The newest entry in the screen's date format; it appears both in the summary line and as
        // its own row.
        val newest = Instant.ofEpochMilli(now - day).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm"))
        assertTrue(compose.shown("Last completion: $newest") && compose.shown(newest) && compose.shown("Recurring reminder paused"))

        compose.onNodeWithText("Resume").performClick()
        // Resume turns reminders on and sets the alarm; Pause below turns them off and removes it.
        compose.waitFor { compose.shown("Recurring reminder active") && task("Stretch")!!.remindersEnabled && alarmSet(stretch) }
        compose.onNodeWithText("Pause").performClick()
        compose.waitFor { compose.shown("Recurring reminder paused") && !task("Stretch")!!.remindersEnabled && !alarmSet(stretch) }

        // Back in the top bar leads to the list; the task opens its stats again.
        compose.clickByDescription("Back")
        compose.waitFor { compose.shown("Recurring tasks") && !compose.shown("Task Stats") }
        compose.onNodeWithText("Stretch").performClick()
        compose.waitFor { compose.shown("Task Stats") }
        compose.clickByDescription("Edit")
        // Edit opens the editor with a text field already holding "Stretch".
        compose.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Stretch")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun reorderedRecurringTasksKeepTheirOrder() {
        seed(recurring("Alpha", orderIndex = 0), recurring("Beta", orderIndex = 1))
        compose.clickByDescription("Reorder tasks")
        // Drags the second row's handle 300 px up, which puts Beta above Alpha.
        compose.dragHandle("Drag to reorder", 1, -300f)
        compose.clickByDescription("Done reordering")
        // The new order is written to the store as a lower orderIndex for Beta.
        compose.waitFor { task("Beta")!!.orderIndex < task("Alpha")!!.orderIndex }

        compose.onNodeWithText("Tasks").performClick()
        compose.waitFor { !compose.shown("Alpha") }
        compose.onNodeWithText("Recurring").performClick()
        compose.waitFor { compose.shown("Alpha") }
        // After leaving the tab and coming back, Beta's top edge is still higher on screen, a
        // smaller value, than Alpha's.
        assertTrue(compose.topOf("Beta") < compose.topOf("Alpha"))
    }
}
