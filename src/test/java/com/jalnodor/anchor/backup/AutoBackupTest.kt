/*
 * Drives the Backup Settings screen and, after each step, checks two stores: the app settings row
 * in Room and the WorkInfo list of the unique work "auto_backup_work". The switch turns scheduling
 * on. The interval fields plus Run Backup reschedule it. The worker is then run directly, and the
 * switch turns it off again. Checks poll with waitWhileTimePasses because the settings writes and
 * the enqueueing land asynchronously.
 */
package com.jalnodor.anchor.backup

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.runBackupWorker
import com.jalnodor.anchor.waitWhileTimePasses
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AutoBackupTest {
    /**
     * Order 0 makes the static Room and WorkManager instances reset and the permissions granted
     * before the activity starts.
     */
    @get:Rule(order = 0)
    val app = AppTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun settings() = runBlocking { AppDatabase.getDatabase(app.application).appSettingsDao().getSettingsSync() }

    private fun workInfos() = WorkManager.getInstance(app.application).getWorkInfosForUniqueWork("auto_backup_work").get()

    private fun workStates() = workInfos().map { it.state }

    /**
     * The Auto Backup switch and Run Backup store the schedule and enqueue the periodic work,
     * whose worker backs up when due; switching off cancels it.
     */
    @Test
    fun autoBackupSwitchSchedulesTheWorkerAndCancelsIt() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Backup Settings").performScrollTo().performClick()
        // A lambda rather than a node, so each call looks up the last toggleable node again and
        // scrolls it into view. The Auto Backup switch is taken to be that last toggleable node.
        val autoBackupSwitch = { compose.onAllNodes(isToggleable()).onLast().performScrollTo() }

        autoBackupSwitch().performClick()
        waitWhileTimePasses { settings()?.autoBackupEnabled == true && WorkInfo.State.ENQUEUED in workStates() }

        // Every 12 hours instead of the default 7 days.
        compose.onNodeWithText("Interval").performScrollTo().performTextReplacement("12")
        // Tapping the shown unit "Days" and then "Hours" switches the interval unit.
        compose.onNodeWithText("Days").performScrollTo().performClick()
        compose.onNodeWithText("Hours").performClick()
        compose.onNodeWithText("Run Backup").performScrollTo().performClick()
        waitWhileTimePasses { settings()?.autoBackupIntervalUnit == "hours" }
        assertEquals(12, settings()!!.autoBackupInterval)
        // 12 hours is 12 * 3,600,000 = 43,200,000 ms. An ENQUEUED entry with that repeat interval
        // shows the periodic work now runs on the new period.
        waitWhileTimePasses { workInfos().any { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo?.repeatIntervalMillis == 12 * 3_600_000L } }

        // The worker is called directly instead of waiting for WorkManager's timing. Here it must
        // write a backup and stamp autoBackupLastRun.
        assertEquals(ListenableWorker.Result.success(), runBackupWorker(app.application))
        assertTrue(settings()!!.autoBackupLastRun > 0)
        assertEquals(1, runBlocking { BackupManager(app.application).getBackupFiles() }.size)

        autoBackupSwitch().performClick()
        // Switching off must store false and leave no ENQUEUED entry. The state is checked rather
        // than an empty list, since cancelled work can still show up in the WorkInfo list.
        waitWhileTimePasses { settings()?.autoBackupEnabled == false && WorkInfo.State.ENQUEUED !in workStates() }
    }
}
