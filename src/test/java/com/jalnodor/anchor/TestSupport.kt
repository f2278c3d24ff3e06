package com.jalnodor.anchor

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.receiver.NotificationReceiver
import com.jalnodor.anchor.stubs.LocalFolderDocumentsProvider
import com.jalnodor.anchor.worker.BackupWorker
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

/**
 * Per-test set-up shared by the tests. Robolectric gives every test a new Application and data
 * folder while static singletons (the Room instance, WorkManager) live on, so they are dropped
 * before each test. Unless told otherwise it grants what the permission dialog asks for, so the
 * dialog stays closed. Put it before the compose rule:
 * `@get:Rule(order = 0) val app = AppTestRule()`, `@get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()`.
 */
class AppTestRule(private val grantPermissions: Boolean = true) : TestWatcher() {
    val application: Application get() = ApplicationProvider.getApplicationContext()

    override fun starting(description: Description) {
        resetStatic(AppDatabase::class.java, "instance")
        resetStatic(WorkManagerImpl::class.java, "sDelegatedInstance")
        resetStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        // The system's document storage behind a picked folder (see stubs/).
        LocalFolderDocumentsProvider.register(application)
        if (grantPermissions) {
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(application.getSystemService(PowerManager::class.java))
                .setIgnoringBatteryOptimizations(application.packageName, true)
            ShadowSettings.setCanDrawOverlays(true)
        }
    }

    override fun finished(description: Description) {
        // Runs what is still posted to the main looper before Robolectric drops it. Compose applies
        // state written outside composition through one callback posted there (AndroidUiDispatcher,
        // static like the rest); dropped, it never runs again and later tests never get idle.
        shadowOf(Looper.getMainLooper()).idle()
        (getStatic(AppDatabase::class.java, "instance") as AppDatabase?)?.close()
        resetStatic(AppDatabase::class.java, "instance")
    }

    private fun getStatic(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun resetStatic(owner: Class<*>, name: String) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/** Whether a node shows exactly this text. */
fun AndroidComposeTestRule<*, *>.shown(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Idling first lets the view model's coroutines resume on the paused main looper between checks. */
fun AndroidComposeTestRule<*, *>.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Finds the node by its content description once it is there, and clicks it. */
fun AndroidComposeTestRule<*, *>.clickByDescription(description: String): SemanticsNodeInteraction {
    waitFor { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithContentDescription(description).performClick()
}

/** Screens scroll on a small display: brings the text into view before tapping it (dialogs don't scroll). */
fun AndroidComposeTestRule<*, *>.scrollToAndClick(text: String) =
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** + in the Tasks tab, a title and optionally a quick reminder chip, then Save: the stored task. */
fun AndroidComposeTestRule<*, *>.addTask(title: String, quickChip: String? = null): Task {
    waitFor { shown("Default") }
    clickByDescription("Add Task")
    onNode(hasSetTextAction() and hasText("Title")).performTextInput(title)
    quickChip?.let { scrollToAndClick(it) }
    clickByDescription("Save")
    waitFor { task(title) != null && shown(title) }
    return task(title)!!
}

/** The top edge of the node showing [text]. */
fun AndroidComposeTestRule<*, *>.topOf(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

/** Drags the handle [index] of those named [description] by [dy] pixels. */
fun AndroidComposeTestRule<*, *>.dragHandle(description: String, index: Int, dy: Float) =
    onAllNodesWithContentDescription(description, useUnmergedTree = true)[index].performTouchInput {
        swipe(center, center + Offset(0f, dy), durationMillis = 600)
    }

private val application: Application get() = ApplicationProvider.getApplicationContext()

/** The stored task with this title. */
fun task(title: String): Task? =
    runBlocking { AppDatabase.getDatabase(application).taskDao().getAllTasksSync().find { it.title == title } }

/** The repository over [db], built as the app builds it. */
internal fun repository(db: AppDatabase = AppDatabase.getDatabase(application)) = TaskRepository(
    db.taskGroupDao(), db.taskDao(), db.taskCategoryDao(), db.taskReminderDao(),
    db.notificationSettingsDao(), db.appSettingsDao(), application
)

internal val alarmManager get() = shadowOf(application.getSystemService(AlarmManager::class.java))

/** The intent an alarm fires: what AlarmManager broadcasts when it is due. */
internal fun ShadowAlarmManager.ScheduledAlarm.firedIntent(): Intent = shadowOf(operation).savedIntent

/** The alarms set for NotificationReceiver whose intent carries [value] under [extra] (TASK_ID, REMINDER_ID, TASK_TITLE). */
internal fun notificationAlarms(extra: String, value: String) = alarmManager.scheduledAlarms.filter {
    val intent = it.firedIntent()
    intent.component?.className == NotificationReceiver::class.java.name && intent.getStringExtra(extra) == value
}

/**
 * Runs the main looper, its clock moving on, until [condition] holds: the receivers and workers do
 * their work on Dispatchers.IO, and restoreFromBackup waits with delay() on the main thread.
 */
internal fun waitWhileTimePasses(condition: () -> Boolean) {
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    error("condition not met")
}

/** Runs BackupWorker once, as WorkManager does when its periodic work comes up. */
internal fun runBackupWorker(context: Context): ListenableWorker.Result {
    val executor = Executors.newSingleThreadExecutor()
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") },
    )
    return runBlocking { BackupWorker(context, params).doWork() }
}
