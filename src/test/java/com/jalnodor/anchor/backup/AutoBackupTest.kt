package com.jalnodor.anchor.backup

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.receiver.waitUntil
import com.jalnodor.anchor.worker.BackupWorker
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Like receiver.waitUntil, but lets the main looper's clock run too, for work that waits with
 * delay() on the main thread (restoreFromBackup).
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

@RunWith(AndroidJUnit4::class)
class AutoBackupTest {
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun settings() = runBlocking { AppDatabase.getDatabase(app.application).appSettingsDao().getSettingsSync() }

    private fun workInfos() = WorkManager.getInstance(app.application).getWorkInfosForUniqueWork("auto_backup_work").get()

    private fun workStates() = workInfos().map { it.state }

    /**
     * J21: the Auto Backup switch and Run Backup store the schedule and enqueue the periodic work,
     * whose worker backs up when due; switching off cancels it.
     */
    @Test
    fun autoBackupSwitchSchedulesTheWorkerAndCancelsIt() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Backup Settings").performScrollTo().performClick()
        val autoBackupSwitch = { compose.onAllNodes(isToggleable()).onLast().performScrollTo() }

        autoBackupSwitch().performClick()
        waitUntil { settings()?.autoBackupEnabled == true && WorkInfo.State.ENQUEUED in workStates() }

        // Every 12 hours instead of the default 7 days.
        compose.onNodeWithText("Interval").performScrollTo().performTextReplacement("12")
        compose.onNodeWithText("Days").performScrollTo().performClick()
        compose.onNodeWithText("Hours").performClick()
        compose.onNodeWithText("Run Backup").performScrollTo().performClick()
        waitUntil { settings()?.autoBackupIntervalUnit == "hours" }
        assertEquals(12, settings()!!.autoBackupInterval)
        waitUntil { workInfos().any { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo?.repeatIntervalMillis == 12 * 3_600_000L } }

        assertEquals(ListenableWorker.Result.success(), runBackupWorker(app.application))
        assertTrue(settings()!!.autoBackupLastRun > 0)
        assertEquals(1, runBlocking { BackupManager(app.application).getBackupFiles() }.size)

        autoBackupSwitch().performClick()
        waitUntil { settings()?.autoBackupEnabled == false && WorkInfo.State.ENQUEUED !in workStates() }
    }
}
