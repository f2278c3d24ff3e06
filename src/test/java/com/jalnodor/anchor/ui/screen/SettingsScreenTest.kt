/*
 * Exercises the Settings tab through MainActivity on a fixed 411x891dp display, then the vibration
 * pattern helpers without any UI. AppTestRule clears the database and WorkManager singletons and
 * grants permissions before the compose rule starts the activity. Each screen test opens Settings
 * with openSettings and acts through the screen. It then polls the stored AppSettings row through
 * stored() until the change lands, because saves complete asynchronously. Several tests then
 * follow the setting to where it takes effect: a relaunched MainActivity, the alarms handed to
 * AlarmManager, the shadow Vibrator, or the activity the app asked the system to start.
 */
package com.jalnodor.anchor.ui.screen

import android.os.Vibrator
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.addTask
import com.jalnodor.anchor.MainActivity
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.firedIntent
import com.jalnodor.anchor.notificationAlarms
import com.jalnodor.anchor.scrollToAndClick
import com.jalnodor.anchor.shown
import com.jalnodor.anchor.topOf
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import com.jalnodor.anchor.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The Settings tab, driven from MainActivity; then the vibration pattern rules. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    /**
     * Order 0 runs AppTestRule's reset and permission grants before the compose rule launches
     * MainActivity, so the activity starts against the cleared statics and sees the granted
     * permissions.
     */
    @get:Rule(order = 0)
    val app = AppTestRule()

    /**
     * Launches MainActivity for each test; compose.activity is used later to reach the view model
     * that the screen itself uses.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each read asks AppDatabase.getDatabase for the
     * current test's singleton, the same instance the activity writes through.
     */
    private val db get() = AppDatabase.getDatabase(app.application)

    /**
     * Reads the settings row synchronously and falls back to a default AppSettings when no row
     * exists yet, so checks compare against defaults instead of failing on null.
     */
    private fun stored(): AppSettings = runBlocking { db.appSettingsDao().getSettingsSync() } ?: AppSettings()

    /**
     * Waits for the Default group to show, which means the task list has loaded, before tapping
     * the Settings tab. It then waits for the App Preferences heading so that later lookups run
     * against the Settings screen.
     */
    private fun openSettings() {
        compose.waitFor { compose.shown("Default") }
        compose.onNodeWithText("Settings").performClick()
        compose.waitFor { compose.shown("App Preferences") }
    }

    @Test
    fun preferencesAreStoredAndTakeEffect() {
        openSettings()
        // The switches in screen order: Pause, Start Day at 3 AM, 24h, Open Recurring on launch.
        // Each setter rewrites the whole settings row, so one change is saved before the next.
        listOf<(AppSettings) -> Boolean>(
            { it.notificationsPaused }, { it.startDayAtThreeAm }, { !it.use24HourFormat }, { it.openRecurringOnLaunch },
        ).forEachIndexed { index, saved ->
            compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()
            // The 24h entry checks for false because its click turns that switch off; the other
            // three check for true after their click.
            compose.waitFor { saved(stored()) }
        }
        // System is the label of the current theme and opens the choices; the wait needs the
        // stored value and the label to have both switched to Dark.
        compose.scrollToAndClick("System")
        compose.onNodeWithText("Dark").performClick()
        compose.waitFor { stored().themeMode == "dark" && compose.shown("Dark") && !compose.shown("System") }

        // The next start opens on the Recurring tab, whose times now use the 12h clock.
        val reminderAt = System.currentTimeMillis() + 3_600_000L
        // The task is inserted straight through the DAO with its reminder an hour ahead. Its time
        // on the Recurring tab then reflects the switches changed above: 24h turned off and Open
        // Recurring on launch turned on.
        runBlocking {
            db.taskDao().insertTask(
                Task(title = "Water plants", isRepeating = true, recurrenceFrequency = "daily", remindersEnabled = true, reminderTime = reminderAt)
            )
        }
        // The same instant is formatted with the h:mm a pattern in the system zone. The lookup
        // below matches it as a substring because the row shows more than the time.
        val twelveHourTime = DateTimeFormatter.ofPattern("h:mm a").format(Instant.ofEpochMilli(reminderAt).atZone(ZoneId.systemDefault()))
        // A second MainActivity launched through ActivityScenario reads the saved settings when it
        // starts, and use closes it afterwards. Selected plus Recurring confirms that this tab
        // opened first.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor { compose.onAllNodes(isSelected() and hasText("Recurring")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitFor { compose.onAllNodesWithText(twelveHourTime, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun quickReminderIntervalsAreAddedSortedAndRemoved() {
        openSettings()
        // The input is found by its Minutes label together with the set-text action, and the same
        // node is reused for each entry below.
        val minutes = compose.onNode(hasSetTextAction() and hasText("Minutes"))
        minutes.performScrollTo().performTextInput("10")
        compose.scrollToAndClick("Add")
        // The stored list comes back sorted, so 10 lands between 5 and 15: [5, 15, 30, 60] plus 10
        // gives [5, 10, 15, 30, 60].
        compose.waitFor { stored().quickReminderIntervals == listOf(5, 10, 15, 30, 60) && compose.shown("10m") }
        // Each chip's remove button carries its value in the content description.
        compose.onNodeWithContentDescription("Remove 10").performScrollTo().performClick()
        compose.waitFor { stored().quickReminderIntervals == listOf(5, 15, 30, 60) && !compose.shown("10m") }
        // Letters never reach the field, and a value already listed is not added twice.
        minutes.performTextInput("abc")
        compose.scrollToAndClick("Add")
        minutes.performTextInput("15")
        compose.scrollToAndClick("Add")
        // shown matches the whole text, so the 15m chip doesn't count here. No node reading just
        // 15 means the field was emptied after Add, and the stored list still has 15 only once.
        compose.waitFor { !compose.shown("15") && stored().quickReminderIntervals == listOf(5, 15, 30, 60) }
    }

    @Test
    fun timelineEditorPreviewsAndSavesThePatternThatImportantRemindersUse() {
        openSettings()
        compose.scrollToAndClick("Open Timeline Editor")
        compose.waitFor { compose.shown("Add Block") }
        // The interval slider is the only node with a SetProgress action. Setting it to 1000 is
        // what stored() reports as importantVibrationIntervalMs below.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        compose.onNodeWithText("Add Block").performClick()
        compose.onNodeWithText("Test Pattern").performClick()
        compose.waitFor { compose.shown("Stop Test") }
        // Test Pattern drives the shadow Vibrator directly. Stop Test showing means the button
        // switched into its running state.
        assertTrue(shadowOf(app.application.getSystemService(Vibrator::class.java)).isVibrating)
        compose.onNodeWithText("Save and Test").performClick()
        // The pattern is stored sorted by start with three decimals: the first block 0 to 0.25 and
        // the added block 0.05 to 0.15.
        compose.waitFor { stored().vibrationPattern == "0.000-0.250,0.050-0.150" }
        // 250 ms is 0.25 of the 1000 ms cycle, and 750 ms is the rest of that cycle.
        compose.waitFor { compose.shown("Current: 250ms on / 750ms off") }
        assertEquals(1000, stored().importantVibrationIntervalMs)

        // 30s and 10 min are the labels of the current values; tapping each opens its choices,
        // then 60s and 5 min are picked.
        compose.scrollToAndClick("30s")
        compose.onNodeWithText("60s").performClick()
        compose.waitFor { stored().alarmDuration == 60 }
        compose.scrollToAndClick("10 min")
        compose.onNodeWithText("5 min").performClick()
        compose.waitFor { stored().importantSnoozeMinutes == 5 }

        // The next important reminder is scheduled with the saved pattern and alarm duration.
        val viewModel = ViewModelProvider(compose.activity)[TaskViewModel::class.java]
        val task = Task(title = "Pill", isImportantReminder = true)
        viewModel.saveOrUpdateTask(task, listOf(TaskReminder(taskId = task.uuid, notificationTime = System.currentTimeMillis() + 3_600_000)))
        // The lambda queries the AlarmManager shadow again on every call, keeping only
        // NotificationReceiver alarms whose TASK_ID is this task's uuid.
        val scheduled = { notificationAlarms("TASK_ID", task.uuid).map { it.firedIntent() } }
        compose.waitFor { scheduled().isNotEmpty() }
        // single() also asserts that the one reminder led to exactly one alarm.
        val fired = scheduled().single()
        assertEquals("0.000-0.250,0.050-0.150", fired.getStringExtra("VIBRATION_PATTERN"))
        assertEquals(1000, fired.getIntExtra("VIBRATION_INTERVAL_MS", 0))
        assertEquals(60, fired.getIntExtra("ALARM_DURATION", 0))
        assertTrue(fired.getBooleanExtra("IS_IMPORTANT", false))
    }

    @Test
    fun reminderQueueListsUpcomingRemindersAndNextRecurringTimesInOrder() {
        // A one-off reminder made in the editor, as a user does: + , a title, the 1h chip, Save.
        val dentist = compose.addTask("Dentist", quickChip = "1h")
        val now = System.currentTimeMillis()
        // A daily task last due 23.5 hours ago comes next in half an hour, before the dentist in one.
        val daily = Task(title = "Walk", isRepeating = true, recurrenceFrequency = "daily", remindersEnabled = true, reminderTime = now - 47 * 1_800_000L)
        runBlocking {
            db.taskDao().insertTask(daily)
            // This second Dentist reminder lies an hour in the past, while the 1h chip made one an
            // hour ahead. The queue should list only the one ahead.
            db.taskReminderDao().insertReminder(TaskReminder(taskId = dentist.uuid, notificationTime = now - 3_600_000L))
        }
        openSettings()
        compose.scrollToAndClick("View Reminder Queue")
        compose.waitFor { compose.shown("Dentist") && compose.shown("Walk") }
        val format = DateTimeFormatter.ofPattern("dd MMM yyyy @ HH:mm")
        // The expected next time is the stored reminderTime plus one calendar day in the system
        // zone, formatted the way the queue rows are: 23.5 hours ago plus a day is half an hour
        // from now.
        val walkNext = Instant.ofEpochMilli(daily.reminderTime!!).atZone(ZoneId.systemDefault()).plusDays(1)
        assertTrue(compose.shown(walkNext.format(format)))
        // Only the reminder ahead is listed, and it lies ahead of its task's times: not Late.
        assertEquals(1, compose.onAllNodesWithText("One-time").fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodesWithText("Late", substring = true).fetchSemanticsNodes().isEmpty())
        // Walk comes half an hour from now and Dentist in one hour, so Walk's row must sit above
        // it.
        assertTrue(compose.topOf("Walk") < compose.topOf("Dentist"))
    }

    @Test
    fun permissionRowsReadTheSystemAndTheButtonOpensTheDialog() {
        // Turns off the overlay grant that AppTestRule made, before Settings is opened so the
        // permission rows read it as missing.
        ShadowSettings.setCanDrawOverlays(false)
        openSettings()
        compose.onNodeWithText("Draw Over Other Apps").performScrollTo()
        // AppTestRule still grants notifications and ignores battery optimization, which matches
        // two Granted rows against the single Missing one.
        assertEquals(2, compose.onAllNodesWithText("Granted").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("Missing").fetchSemanticsNodes().size)
        compose.scrollToAndClick("Open Permissions Screen")
        compose.waitFor { compose.shown("Enable Display Over Apps") }
        compose.onNodeWithText("Enable Display Over Apps").performClick()
        // Robolectric records the started intent instead of opening it, so nextStartedActivity
        // shows which system screen the button asked for.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app.application).nextStartedActivity?.action)
        compose.onNodeWithText("Skip").performClick()
        compose.waitFor { !compose.shown("Enable Display Over Apps") }
    }

    /**
     * In the first case, 0.6-0.7 survives and 0.5-1.5 is clamped to 0.5-1. The pieces x-1, 0.5-0.4
     * and the lone 1 are all dropped, and sorting puts 0.5 first.
     */
    @Test
    fun patternRules() {
        // Bad segments are dropped, values clamped to 0..1 and sorted; nothing usable gives one quarter block.
        assertEquals(
            listOf(VibrationTimelineEditorViewBlock(0.5f, 1f), VibrationTimelineEditorViewBlock(0.6f, 0.7f)),
            parsePattern("0.6-0.7, x-1, 0.5-0.4, 0.5-1.5, 1"),
        )
        // medium is not a pattern of ranges, so only the fallback block is left.
        assertEquals(listOf(VibrationTimelineEditorViewBlock(0f, 0.25f)), parsePattern("medium"))
        // Starts are capped at 0.95 and every block is at least 0.03 long.
        val normalized = normalized(listOf(VibrationTimelineEditorViewBlock(0.99f, 1f), VibrationTimelineEditorViewBlock(0.2f, 0.2f)))
        // The 0.99 start is capped to 0.95 with its end of 1 kept. The empty 0.2-0.2 block is
        // widened to 0.23, and sorting by start puts it first.
        assertEquals(listOf(0.2f, 0.95f), normalized.map { it.start })
        assertEquals(0.23f, normalized[0].end, 1e-6f)
        assertEquals(1f, normalized[1].end)
        // toPattern sorts its input by start and writes each bound with three decimals.
        assertEquals("0.050-0.150,0.500-0.750", toPattern(listOf(VibrationTimelineEditorViewBlock(0.5f, 0.75f), VibrationTimelineEditorViewBlock(0.05f, 0.15f))))
        // Off/on timings over the cycle, starting at once; overlaps never reach back in time.
        assertArrayEquals(longArrayOf(0, 250, 250, 250, 250), parsePatternToTimings("0.0-0.25,0.5-0.75", 1000))
        // After the 500 ms on, the overlapping block comes out as 20 ms off and then 20 ms on,
        // instead of as a negative gap.
        assertArrayEquals(longArrayOf(0, 500, 20, 20, 480), parsePatternToTimings("0.2-0.5,0.0-0.5", 1000))
        // Unlike parsePattern, text that isn't a pattern gives null here rather than a fallback.
        assertNull(parsePatternToTimings("medium", 1000))
    }
}
