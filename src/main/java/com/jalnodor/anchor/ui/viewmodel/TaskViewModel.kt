/*
 * Holds the task screen's state and turns each user action on tasks, groups, categories, reminders
 * and settings into TaskRepository writes. After each write it keeps alarms in step through
 * NotificationScheduler and the periodic backup job through BackupWorker. Read data comes from
 * repository flows converted into StateFlows in viewModelScope. Write methods launch a coroutine
 * that persists first, then reads the stored AppSettings and passes its vibration and alarm values
 * to the scheduler. Navigation lives in Compose state, mirrored into a SavedStateHandle, and
 * currentTaskFlow follows the open task's id. The init block re-applies the auto-backup schedule
 * on each stored-settings emission, sharing lastAutoBackupScheduleSignature with setAutoBackup.
 */
package com.jalnodor.anchor.ui.viewmodel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.receiver.NotificationReceiver
import com.jalnodor.anchor.scheduler.NotificationScheduler
import com.jalnodor.anchor.worker.BackupWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * ViewModel for task list management.
 * The screen's task lists and settings are exposed as streams read from the repository.
 * ViewModel for tasks; includes debug actions that post test normal, important
 * and recurring reminders and force notifications directly.
 */
class TaskViewModel(
    val repository: TaskRepository
) : ViewModel() {
    /**
     * The navigation methods write tab, screen and task id under the keys "currentTab",
     * "currentScreen" and "currentTaskId". The state initialisers below read their starting values
     * from here.
     */
    private val savedStateHandle = SavedStateHandle()

    /**
     * Holds the last schedule string pushed to WorkManager, or null before any. Both setAutoBackup
     * and reconcileAutoBackupSchedule write it. A settings emission whose four backup fields match
     * it neither enqueues nor cancels work again.
     */
    private var lastAutoBackupScheduleSignature: String? = null

    /**
     * Every reminder schedule and cancel call in this class goes through this one instance, built
     * from the repository's context.
     */
    private val scheduler = NotificationScheduler(repository.context)

    /**
     * Falls back to "tasks" when the handle holds no tab. Only setTab and the init block change
     * it. setTab also stores the new value in the handle, while the init block does not.
     */
    var currentTab by mutableStateOf(savedStateHandle.get<String>("currentTab") ?: "tasks")
        private set
    /**
     * Takes the screen keys "list", "edit_task", "edit_reminder" and "recurring_stats", as the
     * navigation methods set them. Defaults to "list".
     */
    var currentScreen by mutableStateOf(savedStateHandle.get<String>("currentScreen") ?: "list")
    var currentTaskId by mutableStateOf(savedStateHandle.get<String>("currentTaskId"))
    /**
     * snapshotFlow re-emits whenever currentTaskId changes. flatMapLatest drops the previous id's
     * query and switches to the new one, and a null id gives a single null. WhileSubscribed(5000)
     * keeps the upstream query alive for 5 s after the last collector leaves. Unlike currentTask,
     * this value follows later database edits of the open task.
     */
    val currentTaskFlow: kotlinx.coroutines.flow.StateFlow<Task?> = snapshotFlow { currentTaskId }
        .flatMapLatest { id -> id?.let { repository.getTaskById(it) } ?: kotlinx.coroutines.flow.flowOf(null) }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), null)
    /**
     * Copy of the task that was passed at navigation time. It does not change when the stored task
     * is edited later.
     */
    var currentTask by mutableStateOf<Task?>(null)
    /**
     * Only navigateToEditReminder sets this and only navigateToList clears it. The other
     * navigation methods leave any earlier reminder in place.
     */
    var currentReminder by mutableStateOf<TaskReminder?>(null)
    /**
     * A null stored row becomes AppSettings(), so collectors never see null. Because of this, the
     * value cannot tell defaults apart from stored settings, and the backup collector in init
     * reads the raw flow instead.
     */
    val settings: kotlinx.coroutines.flow.StateFlow<com.jalnodor.anchor.domain.model.AppSettings> =
        repository.getAppSettings()
            .map { it ?: com.jalnodor.anchor.domain.model.AppSettings() }
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), com.jalnodor.anchor.domain.model.AppSettings())
    /**
     * The two launches below run concurrently in viewModelScope and do not depend on each other.
     */
    init {
        android.util.Log.d("TaskViewModel", "init: currentScreen=$currentScreen currentTaskId=$currentTaskId")
        // Start on Recurring page if user enabled openRecurringOnLaunch
        viewModelScope.launch {
            // This is a one-off read at creation. A later change to openRecurringOnLaunch does not
            // move the tab while this ViewModel lives.
            val s = repository.getAppSettingsSync()
            if (s.openRecurringOnLaunch) currentTab = "recurring"
        }
        // Keep the auto backup schedule in sync from settings
        viewModelScope.launch {
            // Each settings emission re-applies the auto-backup schedule, so the schedule follows the
            // latest settings value.
            // Only stored settings count: the placeholder `settings` starts with would cancel the
            // work on every start.
            repository.getAppSettings().filterNotNull().collect { s ->
                reconcileAutoBackupSchedule(s)
            }

        }
    }
    
    // Track whether settings have been loaded (a first start has no stored row yet: defaults)
    val settingsLoaded: kotlinx.coroutines.flow.StateFlow<Boolean> =
        repository.getAppSettings()
            .map { true }
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), initialValue = false)
    
    // Backup manager for updating backups when tasks change
    private val backupManager = com.jalnodor.anchor.backup.BackupManager(repository.context)
    
    // Backup files list (for settings screen)
    val backupFiles: MutableState<List<BackupFile>> = mutableStateOf(emptyList())
    
    // Task data
    val tasks: StateFlow<List<Task>> = repository.tasks
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    /**
     * Lazily starts sharing on the first collector and keeps the query running until
     * viewModelScope ends, even with no collectors.
     */
    val nonRecurringTasks: StateFlow<List<Task>> = repository.getNonRecurringTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    val completedTasks: StateFlow<List<Task>> = repository.getCompletedTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    val nonRecurringCompletedTasks: StateFlow<List<Task>> = repository.getCompletedNonRecurringTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    /**
     * This one uses WhileSubscribed(5000) instead. It stops 5 s after its last collector leaves
     * and restarts the repository query when collected again.
     */
    val recurringTasks: StateFlow<List<Task>> = repository.getRepeatingTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Each call builds a new StateFlow and starts a new Lazily-shared query in viewModelScope, and
     * results are not cached per status. Two calls with the same status therefore run two queries,
     * and each lasts until the scope ends.
     */
    val tasksByStatus: (Status) -> StateFlow<List<Task>> = { status ->
        repository.getTasksByStatus(status)
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    }
    /**
     * Same per-call construction as tasksByStatus, keyed by category id.
     */
    val tasksByCategory: (String) -> StateFlow<List<Task>> = { categoryId ->
        repository.getTasksByCategory(categoryId)
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    }
    /**
     * Same per-call construction as tasksByStatus, keyed by group id.
     */
    val tasksByGroup: (String) -> StateFlow<List<Task>> = { groupId ->
        repository.getTasksByGroup(groupId)
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    }
    
    // Category data
    val categories: StateFlow<List<TaskCategory>> = repository.getCategories()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())

    // Task group data
    val groups: StateFlow<List<TaskGroup>> = repository.taskGroups
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())

    // Currently selected task group
    var selectedTaskGroupId by mutableStateOf<String?>(null)
        private set

    /**
     * addTask and saveOrUpdateTask read this selection when giving a group to a new non-recurring
     * task that has none.
     */
    fun setSelectedTaskGroup(groupId: String?) {
        selectedTaskGroupId = groupId
    }

    // Reminder data
    private val reminders: StateFlow<List<TaskReminder>> = repository.getRemindersForTask("")
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    private val activeReminders: StateFlow<List<TaskReminder>> = repository.getPendingReminders()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    /**
     * Lazily shared like the task lists above, covering reminders of every task.
     */
    val allReminders: StateFlow<List<TaskReminder>> = repository.getAllReminders()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    
    // MARK: - Navigation
    
    fun setTab(tab: String) {
        // The Compose state and the handle are both written, so a later read of either one sees
        // the same tab.
        currentTab = tab
        savedStateHandle["currentTab"] = tab
    }
    
    fun navigateToList() {
        // Clearing the id in both places makes currentTaskFlow switch to null. The reminder is
        // cleared as well.
        currentScreen = "list"
        savedStateHandle["currentScreen"] = "list"
        currentTaskId = null
        savedStateHandle["currentTaskId"] = null
        currentTask = null
        currentReminder = null
    }
    
    /**
     * Opening the editor leaves currentReminder as it was. Only navigateToEditReminder and
     * navigateToList change it.
     */
    fun navigateToEditTask(task: Task) {
        currentScreen = "edit_task"
        savedStateHandle["currentScreen"] = "edit_task"
        currentTaskId = task.uuid
        savedStateHandle["currentTaskId"] = task.uuid
        currentTask = task
    }
    
    /**
     * Sets both the task and the reminder being edited. currentTaskFlow starts following this
     * task's id.
     */
    fun navigateToEditReminder(task: Task, reminder: TaskReminder) {
        currentScreen = "edit_reminder"
        savedStateHandle["currentScreen"] = "edit_reminder"
        currentTaskId = task.uuid
        savedStateHandle["currentTaskId"] = task.uuid
        currentTask = task
        currentReminder = reminder
    }
    
    /**
     * Stats screen for a task. Like edit_task, it leaves currentReminder untouched.
     */
    fun navigateToRecurringStats(task: Task) {
        currentScreen = "recurring_stats"
        savedStateHandle["currentScreen"] = "recurring_stats"
        currentTaskId = task.uuid
        savedStateHandle["currentTaskId"] = task.uuid
        currentTask = task
    }
    
    // MARK: - Backup
    
    fun backupAll(customDirectoryUri: android.net.Uri? = null, onResult: (String?) -> Unit) {
        // onResult receives exactly what BackupManager.backupAll returns. BackupWorker treats a
        // null from the same call as a failure.
        viewModelScope.launch {
            val result = backupManager.backupAll(customDirectoryUri)
            onResult(result)
        }
    }
    
    fun restoreFromBackup(path: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Notifications are unpaused and alarms rebuilt only when the restore succeeds.
            // onResult(false) leaves both untouched.
            val success = backupManager.restoreFromBackup(path)
            if (success) {
                // Unpause notifications (restore always unpauses)
                repository.setNotificationsPaused(false)
                rescheduleNotificationsAfterRestore()
            }
            onResult(success)
        }
    }

    /**
     * Rebuilds alarms from the freshly restored rows. It runs only after the paused flag has been
     * cleared in restoreFromBackup.
     */
    private suspend fun rescheduleNotificationsAfterRestore() {
        // The 200 ms suspend happens before the task list is read.
        delay(200)
        val allTasks = repository.getAllTasksSync()
        Log.d("TaskViewModel", "Rescheduling notifications for ${allTasks.size} tasks after restore")
        // Non-recurring tasks are scheduled only while not completed, and recurring tasks always
        // are. For example, a completed one-off task is skipped, while a completed recurring rule
        // is still rescheduled.
        allTasks.forEach { task ->
            if (!task.isCompleted || task.isRepeating) {
                scheduleTaskReminders(task)
            }
        }
    }

    // Auto backup management
    fun setAutoBackup(
        enabled: Boolean,
        interval: Int,
        intervalUnit: String = "days",
        timeOfDay: Int = 120
    ) {
        viewModelScope.launch {
            val currentSettings = repository.getAppSettingsSync() ?: AppSettings()
            // Clamps the interval so the saved value is at least 1. For example, 0 or -3 become 1.
            // timeOfDay is counted in minutes after midnight, so the default 120 reads as 02:00 in
            // BackupWorker.formatTimeOfDay.
            val safeInterval = if (interval < 1) 1 else interval
            val updatedSettings = currentSettings.copy(
                autoBackupEnabled = enabled,
                autoBackupInterval = safeInterval,
                autoBackupIntervalUnit = intervalUnit,
                autoBackupTimeOfDay = timeOfDay,
                lastUpdated = System.currentTimeMillis()
            )
            repository.saveAppSettings(updatedSettings)
            // Cancel any previous worker; reschedule only if enabling
            BackupWorker.cancelBackup(repository.context)
            if (enabled) {
                BackupWorker.scheduleBackup(repository.context, safeInterval, intervalUnit, timeOfDay)
            }
            // The signature is recorded for the settings just saved. When the settings flow brings
            // the same four values back, reconcileAutoBackupSchedule finds a match and returns.
            lastAutoBackupScheduleSignature = autoBackupSignature(updatedSettings)
        }
    }

    /**
     * Joins the four schedule fields with "|". For example, enabled, 2, "days", 120 gives
     * "true|2|days|120". Saving any other setting leaves it unchanged, so WorkManager is not
     * touched.
     */
    private fun autoBackupSignature(s: AppSettings): String =
        "${s.autoBackupEnabled}|${s.autoBackupInterval}|${s.autoBackupIntervalUnit}|${s.autoBackupTimeOfDay}"

    /**
     * Reconciles the auto-backup worker with the given settings, doing nothing
     * when the backup schedule is unchanged since it was last applied.
     */
    internal fun reconcileAutoBackupSchedule(s: AppSettings) {
        // The signature uses the stored interval before clamping. A stored 0 gives
        // "true|0|days|120" but is scheduled with interval 1.
        val signature = autoBackupSignature(s)
        // Repeated emissions with unchanged backup fields stop here, including the first emission
        // after setAutoBackup has already applied them.
        if (signature == lastAutoBackupScheduleSignature) return
        if (s.autoBackupEnabled) {
            // Clamping keeps scheduleBackup from hitting its interval <= 0 early return, which
            // would leave no work enqueued.
            val safeInterval = s.autoBackupInterval.coerceAtLeast(1)
            BackupWorker.scheduleBackup(
                repository.context,
                safeInterval,
                s.autoBackupIntervalUnit,
                s.autoBackupTimeOfDay
            )
        } else {
            BackupWorker.cancelBackup(repository.context)
        }
        lastAutoBackupScheduleSignature = signature
    }

    /**
     * Replaces the whole list in MutableState, so Compose readers recompose with the new listing.
     */
    fun refreshBackupFiles() {
        viewModelScope.launch {
            backupFiles.value = backupManager.getBackupFiles()
        }
    }

    fun setBackupDirectory(uriString: String?) {
        viewModelScope.launch {
            // When the read gives null, nothing is saved and the listing is not refreshed.
            val currentSettings = repository.getAppSettingsSync() ?: return@launch
            val updated = currentSettings.copy(backupDirectoryUri = uriString)
            repository.saveAppSettings(updated)
            // The listing is re-read only after the new directory has been saved.
            refreshBackupFiles()
        }
    }

    fun deleteBackup(path: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val ok = backupManager.deleteBackup(path)
            // refreshBackupFiles starts its own coroutine, so onResult below can run before
            // backupFiles holds the new listing.
            if (ok) refreshBackupFiles()
            onResult(ok)
        }
    }

    fun moveBackup(path: String, destinationDirUri: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val ok = backupManager.moveBackup(path, destinationDirUri)
            if (ok) refreshBackupFiles()
            onResult(ok)
        }
    }

    /**
     * Only the stored flag changes here. No alarms are cancelled or scheduled.
     */
    fun updateNotificationsPaused(paused: Boolean) {
        viewModelScope.launch {
            repository.setNotificationsPaused(paused)
        }
    }

    // Every settings update here is written through TaskRepository, so the screen sees a change
    // only after it reaches the settings flow.
    fun updateStartDayAtThreeAm(startAtThree: Boolean) {
        viewModelScope.launch {
            repository.setStartDayAtThreeAm(startAtThree)
        }
    }

    // Reads the current settings and saves a copy with only the theme mode changed.
    fun updateThemeMode(mode: String) {
        viewModelScope.launch {
            val current = repository.getAppSettingsSync()
            repository.saveAppSettings(current.copy(themeMode = mode))
        }
    }

    /**
     * Same read-copy-save as updateThemeMode, changing only quickReminderIntervals.
     */
    fun updateQuickReminderIntervals(intervals: List<Int>) {
        viewModelScope.launch {
            val current = repository.getAppSettingsSync()
            repository.saveAppSettings(current.copy(quickReminderIntervals = intervals))
        }
    }

    fun updateUse24HourFormat(use24Hour: Boolean) {
        viewModelScope.launch {
            val current = repository.getAppSettingsSync()
            repository.saveAppSettings(current.copy(use24HourFormat = use24Hour))
        }
    }

    fun updateOpenRecurringOnLaunch(enabled: Boolean) {
        viewModelScope.launch {
            repository.setOpenRecurringOnLaunch(enabled)
        }
    }

    fun updateImportantVibrationIntervalMs(intervalMs: Int) {
        viewModelScope.launch {
            repository.setImportantVibrationIntervalMs(intervalMs)
        }
    }

    fun updateImportantVibrationDurationMs(durationMs: Int) {
        viewModelScope.launch {
            repository.setImportantVibrationDurationMs(durationMs)
        }
    }

    fun updateImportantDoublePulseEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.setImportantDoublePulseEnabled(enabled)
        }
    }

    fun updateImportantDoublePulseGapMs(gapMs: Int) {
        viewModelScope.launch {
            repository.setImportantDoublePulseGapMs(gapMs)
        }
    }

    fun updateImportantVibrationTimelinePattern(pattern: String) {
        viewModelScope.launch {
            repository.setImportantVibrationTimelinePattern(pattern)
        }
    }

    // Update important vibration config
    fun updateImportantVibrationConfig(intervalMs: Int, durationMs: Int, pattern: String) {
        // Writes all three vibration values through one repository call, not three separate setter
        // calls.
        viewModelScope.launch {
            repository.updateImportantVibrationConfig(intervalMs, durationMs, pattern)
        }
    }

    // Update alarm duration
    fun updateAlarmDuration(duration: Int) {
        viewModelScope.launch {
            repository.setAlarmDuration(duration)
        }
    }

    // Update important snooze duration
    fun updateImportantSnoozeMinutes(minutes: Int) {
        viewModelScope.launch {
            repository.setImportantSnoozeMinutes(minutes)
        }
    }

    // Set auto-launch configuration status
    fun setAutoLaunchConfigured(configured: Boolean) {
        viewModelScope.launch {
            repository.setAutoLaunchConfigured(configured)
        }
    }

    /** Add a new task */
    fun addTask(task: Task) {
        viewModelScope.launch {
            var toInsert = if (!task.isRepeating && task.groupId.isNullOrBlank()) {
                task.copy(groupId = selectedTaskGroupId)
            } else {
                task
            }
            // New tasks go to the end of their list (recurring or non-recurring).
            toInsert = if (!toInsert.isRepeating) {
                // Takes the highest orderIndex among active non-recurring tasks and adds 1. For
                // example, orders 0, 3 and 5 give 6, and no such tasks gives -1 + 1 = 0. Recurring
                // tasks use every repeating task's order instead.
                val maxNonRecurringOrder = repository.getActiveTasksSync()
                    .filterNot(Task::isRepeating)
                    .maxOfOrNull(Task::orderIndex)
                    ?: -1
                toInsert.copy(orderIndex = maxNonRecurringOrder + 1)
            } else {
                val maxRecurringOrder = repository.getRepeatingTasksSync()
                    .maxOfOrNull(Task::orderIndex)
                    ?: -1
                toInsert.copy(orderIndex = maxRecurringOrder + 1)
            }
            // The insert comes before scheduling because scheduleTaskReminders looks up stored
            // reminders by the task's uuid.
            repository.insertTask(toInsert)
            // Reminders are scheduled after the insert, using the task with its final group and order.
            // Only create reminder for non-recurring tasks
            if (!toInsert.isRepeating) {
                scheduleTaskReminders(toInsert)
            } else {
                // For recurring tasks, handle reminder logic directly
                if (toInsert.remindersEnabled) {
                    // Settings are read after the insert. Each scheduling call gets the values
                    // stored at that moment.
                    val settings = repository.getAppSettingsSync()
                    scheduler.scheduleRecurringReminder(
                        toInsert,
                        settings.importantVibrationIntervalMs,
                        settings.importantVibrationDurationMs,
                        settings.importantDoublePulseEnabled,
                        settings.importantDoublePulseGapMs,
                        settings.vibrationPattern,
                        settings.alarmDuration
                    )
                } else {
                    scheduler.cancelRecurringReminder(toInsert)
                }
            }
        }
    }
    
    /** Update an existing task */
    fun updateTask(task: Task) {
        viewModelScope.launch {
            // The row is updated before any alarm work, whichever branch follows.
            repository.updateTask(task)
            // Handle reminder logic for both recurring and non-recurring tasks
            if (!task.isRepeating) {
                // For a one-off task, only ACTIVE keeps its alarms, and any other status tears
                // them down.
                if (task.status == Status.ACTIVE) {
                    scheduleTaskReminders(task)
                } else {
                    // Cancelling must come before deleteRemindersByTask, because
                    // cancelTaskReminders finds its alarms by reading the reminder rows. Deleting
                    // first would leave it nothing to cancel.
                    cancelTaskReminders(task)
                    repository.deleteRemindersByTask(task.uuid)
                    clearTaskNotifications(task.uuid)
                }
            } else {
                // Handle recurring task reminder logic
                val settings = repository.getAppSettingsSync()
                // Besides the teardown used for one-off tasks, this also cancels the recurring
                // snooze.
                if (task.status != Status.ACTIVE) {
                    scheduler.cancelRecurringSnoozeReminder(task)
                    // Cancel all scheduled and active reminders for this task
                    cancelTaskReminders(task)
                    // Delete all reminders from database
                    repository.deleteRemindersByTask(task.uuid)
                    // Clear any active notifications for this task
                    clearTaskNotifications(task.uuid)
                }
                // This check runs after, and regardless of, the status branch above. Scheduling
                // follows only remindersEnabled.
                if (task.remindersEnabled) {
                    scheduler.scheduleRecurringReminder(
                        task,
                        settings.importantVibrationIntervalMs,
                        settings.importantVibrationDurationMs,
                        settings.importantDoublePulseEnabled,
                        settings.importantDoublePulseGapMs,
                        settings.vibrationPattern,
                        settings.alarmDuration
                    )
                } else {
                    scheduler.cancelRecurringReminder(task)
                }
            }
        }
    }
    
    /** Delete a task */
    fun deleteTask(task: Task) {
        viewModelScope.launch {
            // Alarms are looked up from the reminder rows, so this runs before those rows are
            // deleted.
            cancelTaskReminders(task)
            
            // Cancel recurring reminders if the task is recurring
            if (task.isRepeating) {
                // Recurring tasks also have a rule alarm and a snooze alarm that are not reminder
                // rows, so they are cancelled separately.
                scheduler.cancelRecurringReminder(task)
                scheduler.cancelRecurringSnoozeReminder(task)
            }
            
            // Delete associated reminders first
            repository.deleteRemindersByTask(task.uuid)
            
            // The task row is deleted last, after its reminder rows.
            repository.deleteTask(task)
        }
    }

    fun saveOrUpdateTask(task: Task, newReminders: List<TaskReminder>) {
        viewModelScope.launch {
            // Whether the task already exists decides between a plain update and the add path with
            // group and order assignment.
            val existingTask = repository.getTaskByIdSync(task.uuid)
            var finalTask = task

            // Existing tasks are written as given, with no group default and no change to
            // orderIndex.
            if (existingTask != null) {
                repository.updateTask(task)
            } else {
                // New task: assign TaskGroup if non-repeating
                if (!task.isRepeating && task.groupId.isNullOrBlank()) {
                    // New ungrouped non-recurring tasks take selectedTaskGroupId, as in addTask.
                    // That selection can itself be null.
                    finalTask = task.copy(groupId = selectedTaskGroupId)
                }

                // Same max-plus-one ordering as addTask, worked the same way (orders 0, 3, 5 give
                // 6).
                val maxOrder = if (!finalTask.isRepeating) {
                    repository.getActiveTasksSync().filter { !it.isRepeating }.maxOfOrNull { it.orderIndex } ?: -1
                } else {
                    repository.getRepeatingTasksSync().maxOfOrNull { it.orderIndex } ?: -1
                }
                finalTask = finalTask.copy(orderIndex = maxOrder + 1)
                repository.insertTask(finalTask)
            }

            // Each reminder is tied to the final task uuid before insert. A reminder carrying
            // another taskId is copied with finalTask.uuid.
            newReminders.forEach { reminder ->
                val reminderToInsert = if (reminder.taskId == finalTask.uuid) {
                    reminder
                } else {
                    reminder.copy(taskId = finalTask.uuid)
                }
                repository.insertReminder(reminderToInsert)
            }

            // Reschedule alarms
            if (!finalTask.isRepeating) {
                if (finalTask.status == Status.ACTIVE) {
                    scheduleTaskReminders(finalTask)
                } else {
                    cancelTaskReminders(finalTask)
                    repository.deleteRemindersByTask(finalTask.uuid)
                }
            } else {
                // Reminders are inserted before this point, so the scheduling below picks up the
                // new ones.
                val appSettings = repository.getAppSettingsSync()
                // If rule is no longer active, ensure we clean up any alarms and active notifications
                if (finalTask.status != Status.ACTIVE) {
                    scheduler.cancelRecurringSnoozeReminder(finalTask)
                    cancelTaskReminders(finalTask)
                    repository.deleteRemindersByTask(finalTask.uuid)
                    clearTaskNotifications(finalTask.uuid)
                }

                if (finalTask.remindersEnabled) {
                    scheduler.scheduleRecurringReminder(
                        finalTask,
                        appSettings.importantVibrationIntervalMs,
                        appSettings.importantVibrationDurationMs,
                        appSettings.importantDoublePulseEnabled,
                        appSettings.importantDoublePulseGapMs,
                        appSettings.vibrationPattern,
                        appSettings.alarmDuration
                    )
                } else {
                    scheduler.cancelRecurringReminder(finalTask)
                }
            }
        }
    }

    suspend fun scheduleTaskReminders(task: Task) {
        // Reminders and settings are read once and used for every reminder in the loop.
        val reminders = repository.getRemindersForTaskSync(task.uuid)
        val appSettings = repository.getAppSettingsSync()
        reminders.forEach { reminder ->
            // If task is important, it should ALWAYS be an important reminder
            val reminderToSchedule = if (task.isImportantReminder && !reminder.isImportant) {
                // The forced flag exists only on the copy passed to the scheduler. The stored
                // reminder row keeps isImportant = false.
                reminder.copy(isImportant = true)
            } else {
                reminder
            }
            
            scheduler.scheduleReminder(
                task,
                reminderToSchedule,
                appSettings.importantVibrationIntervalMs,
                appSettings.importantVibrationDurationMs,
                appSettings.importantDoublePulseEnabled,
                appSettings.importantDoublePulseGapMs,
                appSettings.vibrationPattern,
                appSettings.alarmDuration
            )
        }
        // For repeating tasks, the rule alarm is scheduled here without checking remindersEnabled.
        if (task.isRepeating) {
            scheduler.scheduleRecurringReminder(
                task,
                appSettings.importantVibrationIntervalMs,
                appSettings.importantVibrationDurationMs,
                appSettings.importantDoublePulseEnabled,
                appSettings.importantDoublePulseGapMs,
                appSettings.vibrationPattern,
                appSettings.alarmDuration
            )
        }
    }
    
    /**
     * Only reminders still stored for the task are cancelled. Rows already deleted cannot be
     * reached this way.
     */
    private suspend fun cancelTaskReminders(task: Task) {
        val reminders = repository.getRemindersForTaskSync(task.uuid)
        reminders.forEach { reminder ->
             scheduler.cancelReminder(reminder)
        }
    }
    
    private fun clearTaskNotifications(taskId: String) {
        val context = repository.context
        // Returns quietly when the system gives no NotificationManager.
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        
        // Notification IDs for a task are derived from the hash of its ID.
        val baseId = taskId.hashCode()
        
        // Clear the base notification and up to 32 following IDs for this task
        notificationManager.cancel(baseId)
        // For example, baseId 1000 cancels 1000 through 1032, which is 33 ids. hashCode can be
        // negative, and Int addition wraps, so Int.MAX_VALUE + 1 becomes Int.MIN_VALUE.
        for (i in 1..32) {
            notificationManager.cancel(baseId + i)
        }
    }

    // Recurring reminder scheduling
    fun setRecurringReminderPaused(task: Task, paused: Boolean) {
        // Non-recurring tasks are ignored, and nothing is stored or scheduled for them.
        if (!task.isRepeating) return
        // The copy is built before the launch, so the coroutine works from the caller's task plus
        // the new flag.
        val updated = task.copy(remindersEnabled = !paused)
        viewModelScope.launch {
            repository.updateTask(updated)
            // Pausing cancels only the rule alarm. The snooze alarm and stored reminders are left
            // as they are.
            if (paused) {
                scheduler.cancelRecurringReminder(updated)
            } else {
                val s = repository.getAppSettingsSync()
                scheduler.scheduleRecurringReminder(
                    task = updated,
                    vibrationIntervalMs = s.importantVibrationIntervalMs,
                    vibrationDurationMs = s.importantVibrationDurationMs,
                    doublePulseEnabled = s.importantDoublePulseEnabled,
                    doublePulseGapMs = s.importantDoublePulseGapMs,
                    vibrationPattern = s.vibrationPattern,
                    alarmDuration = s.alarmDuration
                )
            }
        }
    }

    // Category management
    fun addCategory(category: TaskCategory) { viewModelScope.launch { repository.insertCategory(category) } }
    fun updateCategory(category: TaskCategory) { viewModelScope.launch { repository.updateCategory(category) } }
    fun deleteCategory(category: TaskCategory) { viewModelScope.launch { repository.deleteCategory(category) } }

    fun ensureDefaultGroup() {
        viewModelScope.launch {
            // Groups are sorted by orderIndex, so first() below is the lowest-ordered group.
            val groups = repository.getAllTaskGroupsSync().sortedBy { it.orderIndex }
            if (groups.isEmpty()) {
                val group = TaskGroup(uuid = UUID.randomUUID().toString(), name = "Default", isDefault = true, orderIndex = 0)
                repository.insertGroup(group)
                if (selectedTaskGroupId == null) setSelectedTaskGroup(group.uuid)
                return@launch
            }
            // With no default group, the lowest-ordered group is marked default in the database.
            // The in-memory list stays unchanged.
            if (groups.none { it.isDefault }) {
                val fallback = groups.first().copy(isDefault = true)
                repository.updateGroup(fallback)
            }
            // When no group in the list is default, this falls through to groups.first(), the same
            // group marked at the step above.
            val defaultGroup = groups.firstOrNull { it.isDefault } ?: groups.first()
            // Also resets the selection when the chosen group no longer exists, so the selection
            // always names a stored group.
            if (selectedTaskGroupId == null || groups.none { it.uuid == selectedTaskGroupId }) {
                setSelectedTaskGroup(defaultGroup.uuid)
            }
        }
    }

    /**
     * Forcing isDefault false leaves ensureDefaultGroup as the only code that creates a default
     * group.
     */
    fun addGroup(group: TaskGroup) { viewModelScope.launch { repository.insertGroup(group.copy(isDefault = false)) } }
    fun updateGroup(group: TaskGroup) { viewModelScope.launch { repository.updateGroup(group) } }

    fun saveGroupOrder(orderedGroupIds: List<String>) {
        viewModelScope.launch {
            val groupsById = repository.getAllTaskGroupsSync().associateBy { it.uuid }
            // The index comes from each id's position in the given list, and unknown ids are
            // skipped without closing the gap. For example, ["a", "x", "b"] with x unknown gives a
            // = 0 and b = 2. Groups left out of the list keep their old orderIndex.
            val reordered = orderedGroupIds.mapIndexedNotNull { index, uuid ->
                groupsById[uuid]?.copy(orderIndex = index)
            }
            if (reordered.isNotEmpty()) {
                repository.updateGroups(reordered)
            }
        }
    }

    fun deleteGroup(group: TaskGroup) {
        viewModelScope.launch {
            // The last active group is never deleted; its tasks move to a fallback group first.
            val activeGroups = repository.getAllTaskGroupsSync().filter { !it.isArchived }.sortedBy { it.orderIndex }
            // With one or no non-archived groups, the call returns without deleting anything.
            if (activeGroups.size <= 1) return@launch

            // The fallback is the oldest non-archived group by createdDate, excluding the group
            // being deleted. It is not chosen by orderIndex.
            val fallback = activeGroups
                .filter { it.uuid != group.uuid }
                .sortedBy { it.createdDate }
                .firstOrNull()
                ?: return@launch

            // Tasks move to the fallback before the group row is deleted.
            repository.reassignTasksToGroup(group.uuid, fallback.uuid)
            repository.deleteGroup(group)

            // Only a selection that pointed at the deleted group moves to the fallback.
            if (selectedTaskGroupId == group.uuid) {
                selectedTaskGroupId = fallback.uuid
            }
        }
    }

    fun addReminder(reminder: TaskReminder) {
        viewModelScope.launch {
            try {
                // The reminder is stored only when its task row exists. No alarm is scheduled in
                // this path.
                val task = repository.getTaskByIdSync(reminder.taskId)
                if (task != null) {
                    repository.insertReminder(reminder)
                } else {
                    Log.d("TaskViewModel", "Skipping addReminder: Task ${reminder.taskId} not yet persisted, skipping insert.")
                }
            } catch (e: Exception) {
                // Any exception from the lookup or insert is logged at debug level and not passed
                // on.
                Log.d("TaskViewModel", "Error adding reminder: ${e.message}", e)
            }
        }
    }

    fun saveOrUpdateReminder(reminder: TaskReminder) {
        viewModelScope.launch {
            try {
                val task = repository.getTaskByIdSync(reminder.taskId)
                if (task != null) {
                    // Stored before scheduling. The reminder is scheduled as given, without
                    // forcing isImportant from the task as scheduleTaskReminders does.
                    repository.insertReminder(reminder)
                    // Scheduled with the stored vibration and alarm settings, as scheduleTaskReminders does.
                    val appSettings = repository.getAppSettingsSync()
                    scheduler.scheduleReminder(
                        task,
                        reminder,
                        appSettings.importantVibrationIntervalMs,
                        appSettings.importantVibrationDurationMs,
                        appSettings.importantDoublePulseEnabled,
                        appSettings.importantDoublePulseGapMs,
                        appSettings.vibrationPattern,
                        appSettings.alarmDuration
                    )
                } else {
                    Log.d("TaskViewModel", "Skipping reminder save: Task ${reminder.taskId} not yet persisted in database.")
                }
            } catch (e: Exception) {
                Log.d("TaskViewModel", "Error saving reminder: ${e.message}", e)
            }
        }
    }

    /**
     * Only the row changes here. Any alarm already set for this reminder stays as it was.
     */
    fun updateReminder(reminder: TaskReminder) {
        viewModelScope.launch { repository.updateReminder(reminder) }
    }

    fun deleteReminder(reminder: TaskReminder) {
        // The alarm is cancelled right away, before the launched delete of the row.
        scheduler.cancelReminder(reminder)
        viewModelScope.launch { repository.deleteReminder(reminder) }
    }

    fun requestNotificationPermission() {
        val context = repository.context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
        }
    }

    /**
     * Save the new order for recurring tasks.
     */
    fun saveRecurringTaskOrder(orderedTaskIds: List<String>) {
        viewModelScope.launch {
            // distinct keeps the first occurrence of a repeated id.
            val sanitizedIds = orderedTaskIds.distinct()
            val allTasks = repository.getAllTasksSync()
            // Ids that do not match a repeating task are dropped before indexing, so indexes stay
            // contiguous. For example, ["r1", "n1", "r2", "r1"] gives r1 = 0 and r2 = 1.
            val ordersToUpdate = sanitizedIds
                .filter { id -> allTasks.any { task -> task.isRepeating && task.uuid == id } }
                .mapIndexed { index, id -> id to index }
            
            if (ordersToUpdate.isNotEmpty()) {
                repository.updateTaskOrders(ordersToUpdate)
            }
        }
    }

    /**
     * Save the new order for non-recurring tasks.
     */
    fun saveNonRecurringTaskOrder(orderedTaskIds: List<String>) {
        viewModelScope.launch {
            // Same contiguous indexing as saveRecurringTaskOrder, keeping only non-repeating ids.
            val sanitizedIds = orderedTaskIds.distinct()
            val allTasks = repository.getAllTasksSync()
            val ordersToUpdate = sanitizedIds
                .filter { id -> allTasks.any { task -> !task.isRepeating && task.uuid == id } }
                .mapIndexed { index, id -> id to index }
            
            if (ordersToUpdate.isNotEmpty()) {
                repository.updateTaskOrders(ordersToUpdate)
            }
        }
    }

    /**
     * Clear all completed non-recurring tasks.
     */
    fun clearCompletedNonRecurringTasks() {
        viewModelScope.launch {
            // A single repository call performs the whole deletion.
            repository.deleteCompletedNonRecurringTasks()
        }
    }

    /**
     * Test notification to verify app notification functionality.
     */
    fun testNotification() {
        testNormalNotification()
    }

    fun testNormalNotification() {
        viewModelScope.launch {
            android.util.Log.d("TaskViewModel", "testNormalNotification() called")
            
            // Get app settings
            val settings = repository.getAppSettingsSync()
            
            // Create a test task
            val testTask = Task(
                title = "Test Normal Reminder",
                description = "This is a test of the normal notification path",
                isImportantReminder = false
            )
            
            // Insert task
            repository.insertTask(testTask)
            
            // Schedule a reminder 10 seconds from now
            val reminderTime = System.currentTimeMillis() + 10000 // 10 seconds
            // The test task and reminder are stored as real rows and stay in the database after
            // the notification.
            val reminder = TaskReminder(
                taskId = testTask.uuid,
                notificationTime = reminderTime,
                isImportant = false
            )
            // Stored before scheduling, so the reminder row exists when the alarm fires.
            repository.insertReminder(reminder)
            
            // Schedule the reminder
            scheduler.scheduleReminder(
                testTask,
                reminder,
                vibrationIntervalMs = settings.importantVibrationIntervalMs,
                vibrationDurationMs = settings.importantVibrationDurationMs,
                doublePulseEnabled = settings.importantDoublePulseEnabled,
                doublePulseGapMs = settings.importantDoublePulseGapMs,
                vibrationPattern = settings.vibrationPattern,
                alarmDuration = settings.alarmDuration
            )
            
            android.util.Log.d("TaskViewModel", "Scheduled normal reminder in 10 seconds for task ${testTask.uuid}, reminder=${reminder.uuid}")
        }
    }

    fun forceNormalNotificationNow() {
        viewModelScope.launch {
            val appContext = repository.context
            try {
                // Channels only exist from API 26 on. Creating a channel again with an existing id
                // does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager = appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = NotificationChannel(
                        "task_reminders_v2",
                        "Task Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Notifications for task reminders"
                        enableVibration(true)
                        enableLights(true)
                    }
                    manager.createNotificationChannel(channel)
                }

                val notification = NotificationCompat.Builder(appContext, "task_reminders_v2")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("[FORCE LOCAL] Normal Notification")
                    .setContentText("Direct NotificationManager path")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build()

                // The fixed id means repeated taps replace one notification instead of stacking
                // new ones.
                NotificationManagerCompat.from(appContext).notify(990001, notification)
                android.util.Log.e("TaskViewModel", "Force local notification posted")
            } catch (e: Exception) {
                android.util.Log.e("TaskViewModel", "Force local notification failed: ${e.message}", e)
            }
        }
    }

    fun forceNormalViaReceiverNow() {
        viewModelScope.launch {
            val appContext = repository.context
            try {
                // Create and persist a task/reminder for the receiver to handle
                val task = Task(
                    title = "Force Receiver Now",
                    description = "PendingIntent.send direct receiver path",
                    isImportantReminder = false
                )
                repository.insertTask(task)

                // The reminder time is now, and the broadcast below is sent at once instead of
                // through an alarm.
                val reminder = TaskReminder(
                    taskId = task.uuid,
                    notificationTime = System.currentTimeMillis(),
                    isImportant = false
                )
                repository.insertReminder(reminder)

                // The explicit class sends the intent only to NotificationReceiver. The extras
                // carry fixed test values instead of stored settings.
                val intent = Intent("com.jalnodor.anchor.ACTION_REMINDER").apply {
                    setClass(appContext, NotificationReceiver::class.java)
                    putExtra("TASK_ID", task.uuid)
                    putExtra("TASK_TITLE", task.title)
                    putExtra("TASK_DESCRIPTION", task.description)
                    putExtra("IS_IMPORTANT", false)
                    putExtra("NOTIFICATION_COUNT", 1)
                    putExtra("VIBRATION_INTERVAL_MS", 250)
                    putExtra("VIBRATION_DURATION_MS", 120)
                    putExtra("DOUBLE_PULSE_ENABLED", false)
                    putExtra("DOUBLE_PULSE_GAP_MS", 120)
                    putExtra("VIBRATION_PATTERN", "")
                    putExtra("FORCE_DEBUG_NOTIFY", true)
                    putExtra("ALARM_DURATION", 30)
                    putExtra("REMINDER_ID", reminder.uuid)
                }

                // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code
                // gets these new extras. FLAG_IMMUTABLE keeps the extras from being changed by
                // whoever sends it.
                val receiverFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val receiverPi = PendingIntent.getBroadcast(appContext, 990002, intent, receiverFlags)

                // send() only dispatches the broadcast. The fallback notification below is posted
                // whether or not the receiver shows anything.
                receiverPi.send()
                android.util.Log.e("TaskViewModel", "Force receiver PendingIntent.send() dispatched task=${task.uuid} reminder=${reminder.uuid}")

                // Also post a fallback notification directly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager = appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = NotificationChannel(
                        "task_reminders_v2",
                        "Task Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Notifications for task reminders"
                        enableVibration(true)
                        enableLights(true)
                    }
                    manager.createNotificationChannel(channel)
                }
                // This uses the same channel as the receiver path, under its own fixed id 990003.
                val fallbackNotification = NotificationCompat.Builder(appContext, "task_reminders_v2")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("[FORCE RX FALLBACK] ${task.title}")
                    .setContentText(task.description)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build()
                NotificationManagerCompat.from(appContext).notify(990003, fallbackNotification)
                android.util.Log.e("TaskViewModel", "Force receiver fallback local notification posted")
            } catch (e: Exception) {
                android.util.Log.e("TaskViewModel", "Force receiver path failed: ${e.message}", e)
            }
        }
    }

    fun testRecurrence() {
        viewModelScope.launch {
            android.util.Log.d("TaskViewModel", "testRecurrence() called")

            val repeatingTasks = repository.getRepeatingTasksSync()
            android.util.Log.d("TaskViewModel", "Found ${repeatingTasks.size} recurring tasks")
            // The first repeating task is reused when one exists. A test task is created only when
            // there are none.
            var recurringTask = repeatingTasks.firstOrNull()
            
            if (recurringTask == null) {
                android.util.Log.d("TaskViewModel", "No recurring tasks found, creating test task")
                // The uuid prefix keeps generated test rules apart from user tasks.
                recurringTask = Task(
                    uuid = "test-recurring-${java.util.UUID.randomUUID()}",
                    title = "Test Recurring Task",
                    description = "Auto-generated for recurring reminder testing",
                    reminderTime = System.currentTimeMillis(),
                    categoryId = "",
                    dueDate = System.currentTimeMillis(),
                    createdDate = System.currentTimeMillis(),
                    isRepeating = true,
                    recurrenceFrequency = "daily",
                    recurrenceInterval = 1,
                    remindersEnabled = true
                )
                repository.insertTask(recurringTask)
            }

            android.util.Log.d("TaskViewModel", "Will schedule normal recurring for: ${recurringTask.title} (isRepeating=${recurringTask.isRepeating}, remindersEnabled=${recurringTask.remindersEnabled}, reminderTime=${recurringTask.reminderTime})")
            // Only the task is passed, so the scheduler's own parameter defaults apply instead of
            // the stored vibration and alarm settings.
            scheduler.scheduleRecurringReminder(recurringTask)
        }
    }

    fun testImportantNotification() {
        viewModelScope.launch {
            android.util.Log.d("TaskViewModel", "testImportantNotification() called")
            
            // Get app settings
            val settings = repository.getAppSettingsSync()
            
            // Create a test task
            val testTask = Task(
                title = "Test Important Reminder",
                description = "This is a test of the important/fullscreen reminder feature",
                isImportantReminder = true
            )
            
            // Insert task
            repository.insertTask(testTask)
            
            // Schedule a reminder 10 seconds from now
            val reminderTime = System.currentTimeMillis() + 10000 // 10 seconds
            // Both the task and the reminder are marked important, so the important path is taken
            // either way.
            val reminder = TaskReminder(
                taskId = testTask.uuid,
                notificationTime = reminderTime,
                isImportant = true
            )
            repository.insertReminder(reminder)
            
            // Schedule the reminder
            scheduler.scheduleReminder(
                testTask,
                reminder,
                vibrationIntervalMs = settings.importantVibrationIntervalMs,
                vibrationDurationMs = settings.importantVibrationDurationMs,
                doublePulseEnabled = settings.importantDoublePulseEnabled,
                doublePulseGapMs = settings.importantDoublePulseGapMs,
                vibrationPattern = settings.vibrationPattern,
                alarmDuration = settings.alarmDuration
            )
            
            android.util.Log.d("TaskViewModel", "Scheduled important reminder in 10 seconds for task ${testTask.uuid}")
        }
    }
}
