package com.jalnodor.anchor

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.stubs.LocalFolderDocumentsProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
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
