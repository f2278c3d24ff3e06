package com.jalnodor.anchor.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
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
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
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

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = try { compose.waitUntil(10_000) { condition() } } catch (e: Throwable) {
        println("DEBUG tasks=" + runBlocking { db.taskDao().getAllTasksSync() } + " groups=" + groups())
        java.io.File("/tmp/h2-tree.txt").writeText(compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") { dump(it, 0) })
        throw e
    }

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun dump(n: androidx.compose.ui.semantics.SemanticsNode, d: Int): String =
        "  ".repeat(d) + n.config.toString() + " " + n.boundsInRoot + "\n" + n.children.joinToString("") { dump(it, d + 1) }

    private fun task(title: String): Task? = runBlocking { db.taskDao().getAllTasksSync().find { it.title == title } }

    private fun groups(): List<TaskGroup> = runBlocking { db.taskGroupDao().getAllGroupsSync() }

    private fun addTask(title: String): Task {
        click("Add Task")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput(title)
        java.io.File("/tmp/h2-dbg.txt").appendText("typed: req=" + shown("Title is required") + " title=" + shown(title) + "\n")
        click("Save")
        compose.waitForIdle()
        java.io.File("/tmp/h2-dbg.txt").appendText("saved: list=" + shown("Completed (0)") + " tasks=" + runBlocking { db.taskDao().getAllTasksSync() } + "\n")
        waitFor { task(title) != null && shown(title) }
        return task(title)!!
    }

    /** Drags the handle [index] of those named [description] by [dy] pixels. */
    private fun drag(description: String, index: Int, dy: Float) =
        compose.onAllNodesWithContentDescription(description)[index].performTouchInput {
            swipe(center, center + Offset(0f, dy), durationMillis = 600)
        }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun addTaskGoesIntoTheSelectedGroupAndBlankTitleIsRefused() {
        waitFor { shown("Default") }
        click("Add group")
        compose.onNode(hasSetTextAction()).performTextInput("Work")
        compose.onNodeWithText("Add").performClick()
        waitFor { shown("Work") }
        compose.onNodeWithText("Work").performClick()

        click("Add Task")
        waitFor { shown("Title is required") }
        compose.onNodeWithContentDescription("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Report")
        java.io.File("/tmp/h2-dbg.txt").appendText("T1 typed: req=" + shown("Title is required") + " title=" + shown("Report") + "\n")
        click("Save")
        compose.waitForIdle()
        java.io.File("/tmp/h2-dbg.txt").appendText("T1 saved: list=" + shown("Completed (0)") + " tasks=" + runBlocking { db.taskDao().getAllTasksSync() } + "\n")

        waitFor { task("Report") != null && shown("Report") }
        assertEquals(groups().single { it.name == "Work" }.uuid, task("Report")!!.groupId)
        compose.onNodeWithText("Default").performClick()
        waitFor { !shown("Report") }
    }

    @Test
    fun completeTaskMovesItToCompletedAndUndoMovesItBack() {
        waitFor { shown("Default") }
        addTask("Laundry")
        compose.onNode(isToggleable()).performClick()
        waitFor { shown("Completed (1)") && !shown("Laundry") }
        assertTrue(task("Laundry")!!.isCompleted)

        click("Expand")
        waitFor { shown("Laundry") }
        click("Collapse")
        waitFor { !shown("Laundry") }
        compose.onNodeWithText("Completed (1)").performClick()
        waitFor { shown("Laundry") }
        compose.onNode(isToggleable()).assertIsOn().performClick()

        waitFor { shown("Completed (0)") && shown("Laundry") }
        compose.onNode(isToggleable()).assertIsOff()
        assertTrue(!task("Laundry")!!.isCompleted)
    }

    @Test
    fun groupsAreAddedRenamedReorderedAndDeletedButNotTheLast() {
        waitFor { shown("Default") }
        click("Add group")
        compose.onNode(hasSetTextAction()).performTextInput("Work")
        compose.onNodeWithText("Add").performClick()
        waitFor { shown("Work") }
        compose.onNodeWithText("Work").performClick()
        addTask("Report")

        // Rename Work, then drag it above Default; Done stores the order.
        click("Manage groups")
        compose.onAllNodesWithContentDescription("Rename group")[1].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Office")
        click("Save group name")
        waitFor { groups().any { it.name == "Office" } }
        drag("Drag to reorder group", 1, -300f)
        compose.onNodeWithText("Done").performClick()
        waitFor { groups().map { it.name } == listOf("Office", "Default") }
        compose.onNodeWithText("Default").performClick()
        waitFor { left("Office") < left("Default") }

        // Deleting Office moves its task to Default; the last group stays.
        click("Manage groups")
        compose.onAllNodesWithContentDescription("Delete group")[0].performClick()
        waitFor { groups().map { it.name } == listOf("Default") }
        assertEquals(groups().single().uuid, task("Report")!!.groupId)
        waitFor { shown("At least one group is required.") }
        click("Delete group")
        compose.onNodeWithText("Done").performClick()
        waitFor { shown("Report") }
        assertEquals(listOf("Default"), groups().map { it.name })
    }

    @Test
    fun reorderedTasksKeepTheirOrder() {
        waitFor { shown("Default") }
        addTask("First")
        addTask("Second")
        assertTrue(top("First") < top("Second"))

        click("Reorder tasks")
        drag("Drag to reorder", 1, -300f)
        click("Done reordering")
        waitFor { task("Second")!!.orderIndex < task("First")!!.orderIndex }

        // Open the tab again: the stored order is shown.
        compose.onNodeWithText("Recurring").performClick()
        waitFor { !shown("First") }
        compose.onNodeWithText("Tasks").performClick()
        waitFor { shown("First") }
        assertTrue(top("Second") < top("First"))
    }
}
