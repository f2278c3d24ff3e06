package com.jalnodor.anchor.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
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
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.shown
import com.jalnodor.anchor.waitFor
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1, J4, J5, J6: the Tasks tab, driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
class TaskListScreenTest {
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getDatabase(app.application)


    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun task(title: String): Task? = runBlocking { db.taskDao().getAllTasksSync().find { it.title == title } }

    private fun groups(): List<TaskGroup> = runBlocking { db.taskGroupDao().getAllGroupsSync() }

    private fun addTask(title: String) {
        click("Add Task")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput(title)
        click("Save")
        compose.waitFor { task(title) != null && compose.shown(title) }
    }

    /** Drags the handle [index] of those named [description] by [dy] pixels. */
    private fun drag(description: String, index: Int, dy: Float) =
        compose.onAllNodesWithContentDescription(description, useUnmergedTree = true)[index].performTouchInput {
            swipe(center, center + Offset(0f, dy), durationMillis = 600)
        }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun addTaskGoesIntoTheSelectedGroupAndBlankTitleIsRefused() {
        compose.waitFor { compose.shown("Default") }
        click("Add Task")
        compose.waitFor { compose.shown("Title is required") }
        compose.onNodeWithContentDescription("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Report")
        click("Save")

        compose.waitFor { task("Report") != null && compose.shown("Report") }
        assertEquals(groups().single { it.isDefault }.uuid, task("Report")!!.groupId)
    }

    @Test
    fun completeTaskMovesItToCompletedAndUndoMovesItBack() {
        compose.waitFor { compose.shown("Default") }
        addTask("Laundry")
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { compose.shown("Completed (1)") && !compose.shown("Laundry") }
        assertTrue(task("Laundry")!!.isCompleted)

        click("Expand")
        compose.waitFor { compose.shown("Laundry") }
        click("Collapse")
        compose.waitFor { !compose.shown("Laundry") }
        compose.onNodeWithText("Completed (1)").performClick()
        compose.waitFor { compose.shown("Laundry") }
        compose.onNode(isToggleable()).assertIsOn().performClick()

        compose.waitFor { compose.shown("Completed (0)") && compose.shown("Laundry") }
        compose.onNode(isToggleable()).assertIsOff()
        assertTrue(!task("Laundry")!!.isCompleted)
    }

    @Test
    fun groupsAreAddedRenamedReorderedAndDeletedButNotTheLast() {
        compose.waitFor { compose.shown("Default") }
        click("Add group")
        compose.onNode(hasSetTextAction()).performTextInput("Work")
        compose.onNodeWithText("Add").performClick()
        compose.waitFor { compose.shown("Work") }
        compose.onNodeWithText("Work").performClick()
        addTask("Report")
        compose.onNodeWithText("Default").performClick()
        compose.waitFor { !compose.shown("Report") }

        // Rename Work, then drag it above Default; Done stores the order.
        click("Manage groups")
        compose.onAllNodesWithContentDescription("Rename group")[1].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Office")
        click("Save group name")
        compose.waitFor { groups().any { it.name == "Office" } }
        drag("Drag to reorder group", 1, -300f)
        compose.onNodeWithText("Done").performClick()
        compose.waitFor { groups().map { it.name } == listOf("Office", "Default") }

        // Deleting Office moves its task to Default; the last group stays.
        click("Manage groups")
        compose.onNode(hasContentDescription("Delete group") and hasAnySibling(hasText("Office"))).performClick()
        compose.waitFor { groups().map { it.name } == listOf("Default") }
        assertEquals(groups().single().uuid, task("Report")!!.groupId)
        compose.waitFor { compose.shown("At least one group is required.") }
        click("Delete group")
        compose.onNodeWithText("Done").performClick()
        compose.waitFor { compose.shown("Report") }
        assertEquals(listOf("Default"), groups().map { it.name })
    }

    @Test
    fun reorderedTasksKeepTheirOrder() {
        compose.waitFor { compose.shown("Default") }
        addTask("First")
        addTask("Second")
        assertTrue(top("First") < top("Second"))

        click("Reorder tasks")
        drag("Drag to reorder", 1, -300f)
        click("Done reordering")
        compose.waitFor { task("Second")!!.orderIndex < task("First")!!.orderIndex }

        // Open the tab again: the stored order is shown.
        compose.onNodeWithText("Recurring").performClick()
        compose.waitFor { !compose.shown("First") }
        compose.onNodeWithText("Tasks").performClick()
        compose.waitFor { compose.shown("First") }
        assertTrue(top("Second") < top("First"))
    }
}
