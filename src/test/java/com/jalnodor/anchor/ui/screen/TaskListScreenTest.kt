/*
 * Drives the Tasks tab through MainActivity: adding tasks, completing and undoing them, managing
 * groups, and dragging tasks into a new order. It uses the same rule order as the other screen
 * tests, and each test first waits for the Default group so the list has loaded. Checks read both
 * the screen and the database, through task() and groups(), and poll with waitFor because saves
 * land asynchronously.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.addTask
import com.jalnodor.anchor.clickByDescription
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.dragHandle
import com.jalnodor.anchor.shown
import com.jalnodor.anchor.task
import com.jalnodor.anchor.topOf
import com.jalnodor.anchor.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Tasks tab, driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
class TaskListScreenTest {
    /**
     * Order 0 clears the singletons and grants permissions before the compose rule below starts
     * MainActivity.
     */
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read goes through the database singleton for the current test, the same
     * one the activity writes to.
     */
    private val db get() = AppDatabase.getDatabase(app.application)

    /**
     * The reorder checks below compare this list's names in order, so it is expected to come back
     * in stored group order.
     */
    private fun groups(): List<TaskGroup> = runBlocking { db.taskGroupDao().getAllGroupsSync() }

    @Test
    fun addTaskGoesIntoTheSelectedGroupAndBlankTitleIsRefused() {
        compose.waitFor { compose.shown("Default") }
        compose.clickByDescription("Add Task")
        // The editor shows the required-title message and a disabled Save before anything is
        // typed.
        compose.waitFor { compose.shown("Title is required") }
        compose.onNodeWithContentDescription("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Report")
        compose.clickByDescription("Save")

        compose.waitFor { task("Report") != null && compose.shown("Report") }
        // No group was picked, so the new task goes to the one group marked default.
        assertEquals(groups().single { it.isDefault }.uuid, task("Report")!!.groupId)
    }

    @Test
    fun completeTaskMovesItToCompletedAndUndoMovesItBack() {
        compose.waitFor { compose.shown("Default") }
        compose.addTask("Laundry")
        // The task's checkbox is the only toggleable node on screen, so this completes Laundry.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { compose.shown("Completed (1)") && !compose.shown("Laundry") }
        assertTrue(task("Laundry")!!.isCompleted)

        // Expand and Collapse toggle the completed section; tapping its header below expands it as
        // well.
        compose.clickByDescription("Expand")
        compose.waitFor { compose.shown("Laundry") }
        compose.clickByDescription("Collapse")
        compose.waitFor { !compose.shown("Laundry") }
        compose.onNodeWithText("Completed (1)").performClick()
        compose.waitFor { compose.shown("Laundry") }
        // assertIsOn confirms that the visible checkbox belongs to the completed task, and
        // clicking it undoes the completion.
        compose.onNode(isToggleable()).assertIsOn().performClick()

        compose.waitFor { compose.shown("Completed (0)") && compose.shown("Laundry") }
        compose.onNode(isToggleable()).assertIsOff()
        assertTrue(!task("Laundry")!!.isCompleted)
    }

    @Test
    fun groupsAreAddedRenamedReorderedAndDeletedButNotTheLast() {
        compose.waitFor { compose.shown("Default") }
        compose.clickByDescription("Add group")
        // The add-group dialog has a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("Work")
        compose.onNodeWithText("Add").performClick()
        compose.waitFor { compose.shown("Work") }
        // Selecting Work first makes addTask store Report in Work. Switching back to Default then
        // hides it, which shows the list is filtered by group.
        compose.onNodeWithText("Work").performClick()
        compose.addTask("Report")
        compose.onNodeWithText("Default").performClick()
        compose.waitFor { !compose.shown("Report") }

        // Rename Work, then drag it above Default; Done stores the order.
        compose.clickByDescription("Manage groups")
        // Index 1 is Work's row, because Default is listed first.
        compose.onAllNodesWithContentDescription("Rename group")[1].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Office")
        compose.clickByDescription("Save group name")
        compose.waitFor { groups().any { it.name == "Office" } }
        // Dragging the second handle 300 px upward moves Work, now Office, above Default. The new
        // order is saved only when Done is clicked.
        compose.dragHandle("Drag to reorder group", 1, -300f)
        compose.onNodeWithText("Done").performClick()
        compose.waitFor { groups().map { it.name } == listOf("Office", "Default") }

        // Deleting Office moves its task to Default; the last group stays.
        compose.clickByDescription("Manage groups")
        // Matches the delete button whose sibling is the Office text, because every group row has
        // its own delete button.
        compose.onNode(hasContentDescription("Delete group") and hasAnySibling(hasText("Office"))).performClick()
        compose.waitFor { groups().map { it.name } == listOf("Default") }
        assertEquals(groups().single().uuid, task("Report")!!.groupId)
        // Once one group is left, the dialog shows this message and deleting again leaves that
        // group in place.
        compose.waitFor { compose.shown("At least one group is required.") }
        compose.clickByDescription("Delete group")
        compose.onNodeWithText("Done").performClick()
        compose.waitFor { compose.shown("Report") }
        assertEquals(listOf("Default"), groups().map { it.name })
    }

    @Test
    fun reorderedTasksKeepTheirOrder() {
        compose.waitFor { compose.shown("Default") }
        // Each addTask appends at the end, so First starts above Second.
        compose.addTask("First")
        compose.addTask("Second")
        assertTrue(compose.topOf("First") < compose.topOf("Second"))

        compose.clickByDescription("Reorder tasks")
        compose.dragHandle("Drag to reorder", 1, -300f)
        compose.clickByDescription("Done reordering")
        compose.waitFor { task("Second")!!.orderIndex < task("First")!!.orderIndex }

        // Open the tab again: the stored order is shown.
        compose.onNodeWithText("Recurring").performClick()
        compose.waitFor { !compose.shown("First") }
        compose.onNodeWithText("Tasks").performClick()
        compose.waitFor { compose.shown("First") }
        assertTrue(compose.topOf("Second") < compose.topOf("First"))
    }
}
