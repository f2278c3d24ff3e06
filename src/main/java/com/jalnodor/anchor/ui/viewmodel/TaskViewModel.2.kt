package com.jalnodor.anchor.ui.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.scheduler.NotificationScheduler
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TaskViewModel(
    val repository: TaskRepository,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * Null means no schedule signature has been recorded yet, so the first signature seen never
     * matches.
     */
    private var lastAutoBackupScheduleSignature: String? = null

    private val scheduler = NotificationScheduler(repository.context)

    var currentTab by mutableStateOf(savedStateHandle.get<String>("currentTab") ?: "tasks")
        private set
    var currentScreen by mutableStateOf(savedStateHandle.get<String>("currentScreen") ?: "list")
    var currentTaskId by mutableStateOf(savedStateHandle.get<String>("currentTaskId"))
    /**
     * Re-reads the task whenever currentTaskId changes; flatMapLatest drops the previous task's
     * flow, and a null id emits null instead of querying.
     */
    val currentTaskFlow: kotlinx.coroutines.flow.StateFlow<Task?> = snapshotFlow { currentTaskId }
        .flatMapLatest { id -> id?.let { repository.getTaskById(it) } ?: kotlinx.coroutines.flow.flowOf(null) }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), null)
    /**
     * Holds the Task object handed to navigation, while currentTaskFlow follows the id, so the two
     * can differ until the flow emits.
     */
    var currentTask by mutableStateOf<Task?>(null)
    var currentReminder by mutableStateOf<TaskReminder?>(null)
    /**
     * Falls back to default AppSettings both before the first emission and when the repository
     * emits null.
     */
    val settings: kotlinx.coroutines.flow.StateFlow<com.jalnodor.anchor.domain.model.AppSettings> =
        repository.getAppSettings()
            .map { it ?: com.jalnodor.anchor.domain.model.AppSettings() }
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), com.jalnodor.anchor.domain.model.AppSettings())
    init {
        android.util.Log.d("TaskViewModel", "init: currentScreen=$currentScreen currentTaskId=$currentTaskId")
        // Start on Recurring page if user enabled openRecurringOnLaunch
        viewModelScope.launch {
            // Read once at startup, so changing openRecurringOnLaunch later doesn't move the
            // current tab.
            val s = repository.getAppSettingsSync()
            // Overrides the tab restored from savedStateHandle, and the change isn't written back
            // to it.
            if (s.openRecurringOnLaunch) currentTab = "recurring"
        }
        // Keep default task list view state in sync from settings
        viewModelScope.launch {
            // Runs for the whole ViewModel lifetime, so settings stays subscribed here even when
            // no screen collects it.
            settings.collect { s ->
                repository.setDefaultTaskListDetailed(s.defaultTaskListDetailed)
            }

        }
    }
    
    // Track whether settings have been loaded
    val settingsLoaded: kotlinx.coroutines.flow.StateFlow<Boolean> =
        repository.getAppSettings()
            .map { it != null }
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), initialValue = false)
    
    // Backup manager for updating backups when tasks change
    private val backupManager = com.jalnodor.anchor.backup.BackupManager(repository.context)
    
    // Backup files list (for settings screen)
    private val backupFiles: MutableState<List<BackupFile>> = mutableStateOf(emptyList())
    
    // Task data
    val tasks: StateFlow<List<Task>> = repository.getTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    /**
     * Lazily starts on first collection and then stays active until viewModelScope is cancelled.
     */
    val nonRecurringTasks: StateFlow<List<Task>> = repository.getNonRecurringTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    val completedTasks: StateFlow<List<Task>> = repository.getCompletedTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    private val nonRecurringCompletedTasks: StateFlow<List<Task>> = repository.getCompletedNonRecurringTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, which carries it across brief resubscriptions.
     */
    private val recurringTasks: StateFlow<List<Task>> = repository.getRepeatingTasks()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Each call builds a new StateFlow with its own upstream subscription, so callers should hold
     * onto the result, not call again on every recomposition.
     */
    val tasksByStatus: (Status) -> StateFlow<List<Task>> = { status ->
        repository.getTasksByStatus(status)
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    }
    /**
     * Same per-call StateFlow rule as tasksByStatus, keyed by category id.
     */
    val tasksByCategory: (String) -> StateFlow<List<Task>> = { categoryId ->
        repository.getTasksByCategory(categoryId)
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    }
    /**
     * Same per-call StateFlow rule as tasksByStatus, keyed by group id.
     */
    val tasksByGroup: (String) -> StateFlow<List<Task>> = { groupId ->
        repository.getTasksByGroup(groupId)
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    }
    
    // Category data
    val categories: StateFlow<List<TaskCategory>> = repository.getCategories()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())

    // Task group data
    private val groups: StateFlow<List<TaskGroup>> = repository.getTaskGroups()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())

    // Selected group filter for task list
    var selectedTaskGroupId by mutableStateOf<String?>(null)
        private set

    // Reminder data
    private val reminders: StateFlow<List<TaskReminder>> = repository.getRemindersForTask("")
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    /**
     * Started lazily like the task lists, so the repository isn't queried until something collects
     * it.
     */
    private val activeReminders: StateFlow<List<TaskReminder>> = repository.getPendingReminders()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    val allReminders: StateFlow<List<TaskReminder>> = repository.getAllReminders()
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, emptyList())
    
    // MARK: - Navigation
    
    fun setTab(tab: String) {
        currentTab = tab
        savedStateHandle["currentTab"] = tab
    }
    
    /**
     * Clears the id in savedStateHandle as well, so a restored process opens on the list and not a
     * stale task.
     */
    fun navigateToList() {
        currentScreen = "list"
        savedStateHandle["currentScreen"] = "list"
        currentTaskId = null
        savedStateHandle["currentTaskId"] = null
        currentTask = null
        currentReminder = null
    }
    
    /**
     * currentReminder is left as it was; only navigateToList clears it.
     */
    fun navigateToEditTask(task: Task) {
        currentScreen = "edit_task"
        savedStateHandle["currentScreen"] = "edit_task"
        currentTaskId = task.uuid
        savedStateHandle["currentTaskId"] = task.uuid
        currentTask = task
    }
    
    fun navigateToEditReminder(task: Task, reminder: TaskReminder) {
        currentScreen = "edit_reminder"
        savedStateHandle["currentScreen"] = "edit_reminder"
        currentTaskId = task.uuid
        savedStateHandle["currentTaskId"] = task.uuid
        currentTask = task
        currentReminder = reminder
    }
    
    /**
     * Keeps the same id and task bookkeeping as editing, so currentTaskFlow tracks the task shown
     * in the stats view.
     */
    fun navigateToRecurringStats(task: Task) {
        currentScreen = "recurring_stats"
        savedStateHandle["currentScreen"] = "recurring_stats"
        currentTaskId = task.uuid
        savedStateHandle["currentTaskId"] = task.uuid
        currentTask = task
    }
    
    // MARK: - Backup
    
    fun backupAll(onResult: (String) -> Unit) {
        // The result is delivered from viewModelScope, so onResult is dropped if the ViewModel is
        // cleared before the backup ends.
        viewModelScope.launch {
            val result = backupManager.backupAll()
            onResult(result)
        }
    }
    
    fun restoreFromBackup(path: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val success = backupManager.restoreFromBackup(path)
            // A failed restore leaves the notification pause flag and schedules untouched.
            if (success) {
                // Unpause notifications (restore always unpauses)
                repository.setNotificationsPaused(false)
                // Rescheduling runs after unpausing, so restored reminders aren't scheduled while
                // the paused flag is still set.
                rescheduleNotificationsAfterRestore()
            }
            onResult(success)
        }
    }
}
