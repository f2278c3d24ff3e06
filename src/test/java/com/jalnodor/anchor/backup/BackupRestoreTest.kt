/*
 * Runs the whole backup flow through the UI, with folders served by LocalFolderDocumentsProvider.
 * The first Create Backup asks for a folder, stores its URI in the app settings and writes there;
 * later backups reuse it. Restore is checked against the tasks in Room, and Manage Backups is
 * checked against the files under the provider's base directory. Each step waits for its dialog or
 * list before the next one, since backup work and list loading finish asynchronously.
 */
package com.jalnodor.anchor.backup

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.scrollToAndClick
import com.jalnodor.anchor.stubs.LocalFolderDocumentsProvider
import com.jalnodor.anchor.waitFor
import com.jalnodor.anchor.waitWhileTimePasses
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackupRestoreTest {
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getDatabase(app.application)

    private fun click(label: String) = compose.onNodeWithText(label).performClick()

    private fun deleteButtons() = compose.onAllNodesWithContentDescription("Delete backup").fetchSemanticsNodes().size

    /**
     * Matches substrings, so a longer message containing the text also counts, unlike the
     * exact-match shown helper.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * File names in one folder under the provider's base directory; a folder that does not exist
     * gives an empty list instead of null.
     */
    private fun folder(name: String): List<String> =
        File(LocalFolderDocumentsProvider.baseDir(app.application), name).list()?.toList().orEmpty()

    /**
     * Sorted so comparisons don't depend on the order the DAO returns rows in.
     */
    private fun titles() = runBlocking { db.taskDao().getAllTasksSync().map { it.title }.sorted() }

    /** Create backups into a picked folder, restore one, delete one and move the other. */
    @Test
    fun createRestoreDeleteAndMoveBackups() {
        val group = TaskGroup(name = "Home")
        val milk = Task(title = "Buy milk", groupId = group.uuid)
        runBlocking {
            db.taskGroupDao().insertGroup(group)
            db.taskDao().insertTask(milk)
            db.taskDao().insertTask(Task(title = "Call mom", groupId = group.uuid))
        }
        compose.onNodeWithText("Settings").performClick()
        compose.scrollToAndClick("Backup Settings")

        // No folder yet: Create Backup asks for one and writes the backup there; then it uses that folder.
        compose.scrollToAndClick("Create Backup To File")
        // Answers the picker that Create Backup opened with a folder named "Backups" under the
        // provider's base directory.
        LocalFolderDocumentsProvider.answerFolderPicker(compose.activity, "Backups")
        compose.waitFor { shown("Backup saved!") }
        click("OK")
        // The second Create Backup gets no picker answer, so it only succeeds once the folder's
        // URI is stored.
        compose.waitFor { runBlocking { db.appSettingsDao().getSettingsSync()?.backupDirectoryUri } != null }
        compose.scrollToAndClick("Create Backup To File")
        compose.waitFor { shown("Backup saved!") }
        click("OK")
        // Two files means the second backup was added next to the first rather than replacing it.
        assertEquals(2, folder("Backups").size)

        // Restoring the newest backup brings back a task deleted after it.
        runBlocking { db.taskDao().deleteTask(milk) }
        compose.scrollToAndClick("Restore From File")
        // Both listed backups were written before "Buy milk" was deleted, so either one brings it
        // back.
        compose.waitFor { compose.onAllNodesWithText("backup_", substring = true).fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("backup_", substring = true).onFirst().performClick()
        // waitWhileTimePasses rather than waitFor, because the restore waits with delay() on the
        // main thread and needs the looper's clock to move on.
        waitWhileTimePasses { shown("Backup restored") }
        click("OK")
        assertEquals(listOf("Buy milk", "Call mom"), titles())

        // Manage Backups lists both, deletes one and moves the other to another folder.
        compose.scrollToAndClick("Manage/View Backups")
        compose.waitFor { deleteButtons() == 2 }
        // The row icon only opens a confirmation; its Delete button does the deleting.
        compose.onAllNodesWithContentDescription("Delete backup").onFirst().performClick()
        click("Delete")
        compose.waitFor { deleteButtons() == 1 }
        // Read before the move so the moved file can be matched by name in the other folder.
        val kept = folder("Backups").single()
        compose.onNodeWithContentDescription("Move backup").performClick()
        LocalFolderDocumentsProvider.answerFolderPicker(compose.activity, "Other")
        // Both messages are needed: the move's confirmation, and the list of the first folder,
        // which is now empty.
        compose.waitFor { shown("Backup moved") && shown("No backups found") }
        assertEquals(listOf(kept), folder("Other"))
        assertEquals(emptyList<String>(), folder("Backups"))
    }
}
