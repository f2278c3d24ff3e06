/*
 * Acts as the one access point between callers and six DAOs, passing through reads and writes for
 * task groups, tasks, categories, reminders, notification settings and app settings, and also
 * wraps Android permission checks and settings screens that need the held Context. Most reads come
 * in two forms: a Flow built by passing the DAO result through asFlow, and a suspend Sync variant
 * that returns one value. Each app-settings setter reads the stored AppSettings, or a
 * default-built one when none is stored, copies it with the changed fields and saves it through
 * saveAppSettings. The screen helpers start activities with FLAG_ACTIVITY_NEW_TASK, log failures,
 * and some fall back to the app details page.
 */
package com.jalnodor.anchor.data.repository

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.jalnodor.anchor.data.database.AppSettingsDao
import com.jalnodor.anchor.data.database.NotificationSettingsDao
import com.jalnodor.anchor.data.database.TaskCategoryDao
import com.jalnodor.anchor.data.database.TaskDao
import com.jalnodor.anchor.data.database.TaskGroupDao
import com.jalnodor.anchor.data.database.TaskReminderDao
import com.jalnodor.anchor.data.database.asFlow
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.NotificationSettings
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Keeps no state beyond the injected DAOs and Context, so every call goes straight to storage or
 * the system; context is public and is the Context used for permission checks, system services and
 * startActivity.
 */
class TaskRepository(
    private val taskGroupDao: TaskGroupDao,
    private val taskDao: TaskDao,
    private val taskCategoryDao: TaskCategoryDao,
    private val taskReminderDao: TaskReminderDao,
    private val notificationSettingsDao: NotificationSettingsDao,
    private val appSettingsDao: AppSettingsDao,
    val context: Context
) {
    
    // Task Groups
    val taskGroups: Flow<List<TaskGroup>> get() = taskGroupDao.getAllGroups().asFlow()
    
    /**
     * Flow form of a single group lookup, emitting the group or null; getTaskGroupByIdSync is the
     * one-shot form for use inside a coroutine.
     */
    fun getTaskGroupById(groupId: String): Flow<TaskGroup?> = 
        taskGroupDao.getGroupById(groupId).asFlow()
    
    suspend fun getTaskGroupByIdSync(groupId: String): TaskGroup? = 
        taskGroupDao.getGroupByIdSync(groupId)

    suspend fun getAllTaskGroupsSync(): List<TaskGroup> =
        taskGroupDao.getAllGroupsSync()
    
    suspend fun insertGroup(group: TaskGroup): Long = 
        taskGroupDao.insertGroup(group)
    
    suspend fun updateGroup(group: TaskGroup): Int = 
        taskGroupDao.updateGroup(group)

    /**
     * Hands the whole list to the DAO in one call, unlike updateTaskOrders, which issues one DAO
     * write per pair.
     */
    suspend fun updateGroups(groups: List<TaskGroup>): Int =
        taskGroupDao.updateGroups(groups)
    
    /**
     * Two delete paths exist, by entity here and by id below; both return the DAO's result
     * unchanged.
     */
    suspend fun deleteGroup(group: TaskGroup): Int = 
        taskGroupDao.deleteGroup(group)
    
    suspend fun deleteGroupById(groupId: String): Int = 
        taskGroupDao.deleteGroupById(groupId)
    
    /**
     * Turns the DAO's default-group query into a flow and returns its first emitted value, or null
     * if the flow ends before emitting anything.
     */
    suspend fun getDefaultGroup(): TaskGroup? = 
        taskGroupDao.getDefaultGroup().asFlow().firstOrNull()
    
    suspend fun setDefaultGroup(groupId: String) =
        taskGroupDao.setDefaultGroup(groupId)
    
    /**
     * Argument order matters: tasks move from oldGroupId to newGroupId, so swapping them moves
     * tasks the other way.
     */
    suspend fun reassignTasksToGroup(oldGroupId: String, newGroupId: String) =
        taskDao.reassignTasksToGroup(oldGroupId, newGroupId)
    
    // Tasks
    val tasks: Flow<List<Task>> get() = taskDao.getActiveTasks().asFlow()
    
    // Non-recurring active tasks
    fun getNonRecurringTasks(): Flow<List<Task>> = 
        taskDao.getNonRecurringActiveTasks().asFlow()
    
    fun getTasksByGroup(groupId: String): Flow<List<Task>> = 
        taskDao.getTasksByGroup(groupId).asFlow()
    
    /**
     * Same DAO query as the tasks property, so the two return equivalent flows.
     */
    fun getActiveTasks(): Flow<List<Task>> = 
        taskDao.getActiveTasks().asFlow()
    
    fun getCompletedTasks(): Flow<List<Task>> = 
        taskDao.getCompletedTasks().asFlow()
    
    // Completed non-recurring tasks
    fun getCompletedNonRecurringTasks(): Flow<List<Task>> = 
        taskDao.getCompletedNonRecurringTasks().asFlow()
    
    fun getRepeatingTasks(): Flow<List<Task>> = 
        taskDao.getRepeatingTasks().asFlow()
    
    /**
     * The DAO query takes a list of category ids, so the single id is wrapped in a one-element
     * list.
     */
    fun getTasksByCategory(categoryId: String): Flow<List<Task>> = 
        taskDao.getTasksByCategories(listOf(categoryId)).asFlow()
    
    /**
     * Maps each Status to its own DAO query; the when is exhaustive, so a new Status value needs a
     * branch here.
     */
    fun getTasksByStatus(status: Status): Flow<List<Task>> = when (status) {
        Status.ACTIVE -> taskDao.getActiveTasks().asFlow()
        Status.COMPLETED -> taskDao.getCompletedTasks().asFlow()
        // The current time is read once, when this method is called, and passed to the DAO as a
        // fixed cutoff; a collector that needs a later cutoff must call this method again.
        Status.OVERDUE -> taskDao.getOverdueTasks(System.currentTimeMillis()).asFlow()
    }
    
    fun getTaskById(taskId: String): Flow<Task?> = 
        taskDao.getTaskById(taskId).asFlow()
    
    /**
     * One-shot snapshot taken through a separate DAO method, not by collecting the flow from
     * getActiveTasks.
     */
    suspend fun getActiveTasksSync(): List<Task> = 
        taskDao.getActiveTasksSync()
        
    suspend fun getAllTasksSync(): List<Task> =
        taskDao.getAllTasksSync()

    suspend fun getRepeatingTasksSync(): List<Task> =
        taskDao.getRepeatingTasksSync()
    
    suspend fun getTaskByIdSync(taskId: String): Task? = 
        taskDao.getTaskByIdSync(taskId)
    
    /**
     * Returns the DAO's insert result as is; no group or category checks happen here.
     */
    suspend fun insertTask(task: Task): Long = 
        taskDao.insertTask(task)
    
    suspend fun updateTask(task: Task): Int = 
        taskDao.updateTask(task)
    
    /**
     * Writes one task's orderIndex; updateTaskOrders below calls this same DAO method once per
     * pair.
     */
    suspend fun updateTaskOrder(taskId: String, orderIndex: Int) =
        taskDao.updateTaskOrder(taskId, orderIndex)

    /**
     * Writes several task orders, each pair being a task id and its new order index.
     */
    suspend fun updateTaskOrders(orders: List<Pair<String, Int>>) =
        orders.forEach { (taskId, orderIndex) -> taskDao.updateTaskOrder(taskId, orderIndex) }
    
    suspend fun deleteCompletedNonRecurringTasks(): Int =
        taskDao.deleteCompletedNonRecurringTasks()
    
    suspend fun deleteTask(task: Task): Int = 
        taskDao.deleteTask(task)
    
    suspend fun deleteTaskById(taskId: String): Int = 
        taskDao.deleteTaskById(taskId)
    
    /**
     * The default timestamp is evaluated on each call, so omitting it records the moment of the
     * call; pass a value to record another instant.
     */
    suspend fun markTaskCompleted(taskId: String, timestamp: Long = System.currentTimeMillis()) =
        taskDao.markTaskCompleted(taskId, timestamp)
    
    /**
     * Takes no timestamp, so any clearing of the completion time is left to the DAO.
     */
    suspend fun markTaskActive(taskId: String) =
        taskDao.markTaskActive(taskId)
    
    // Task Categories
    fun getCategoriesByGroup(groupId: String): Flow<List<TaskCategory>> = 
        taskCategoryDao.getCategoriesByGroup(groupId).asFlow()

    /**
     * All categories across groups, whereas getCategoriesByGroup filters by one group id.
     */
    fun getCategories(): Flow<List<TaskCategory>> =
        taskCategoryDao.getAllCategories().asFlow()
    
    suspend fun insertCategory(category: TaskCategory): Long = 
        taskCategoryDao.insertCategory(category)
    
    suspend fun updateCategory(category: TaskCategory): Int = 
        taskCategoryDao.updateCategory(category)
    
    suspend fun deleteCategory(category: TaskCategory): Int = 
        taskCategoryDao.deleteCategory(category)
    
    suspend fun deleteCategoryById(categoryId: String): Int = 
        taskCategoryDao.deleteCategoryById(categoryId)
    
    // Task Reminders
    fun getRemindersForTask(taskId: String): Flow<List<TaskReminder>> = 
        taskReminderDao.getRemindersByTask(taskId).asFlow()
    
    fun getPendingReminders(): Flow<List<TaskReminder>> = 
        taskReminderDao.getPendingReminders().asFlow()
    
    /**
     * One-shot list of a task's reminders, the Sync twin of getRemindersForTask.
     */
    suspend fun getRemindersForTaskSync(taskId: String): List<TaskReminder> = 
        taskReminderDao.getRemindersByTaskSync(taskId)
    
    fun getAllReminders(): Flow<List<TaskReminder>> = 
        taskReminderDao.getAllReminders().asFlow()
    
    suspend fun getAllRemindersSync(): List<TaskReminder> = 
        taskReminderDao.getAllRemindersSync()
    
    suspend fun insertReminder(reminder: TaskReminder): Long = 
        taskReminderDao.insertReminder(reminder)
    
    suspend fun updateReminder(reminder: TaskReminder): Int = 
        taskReminderDao.updateReminder(reminder)
    
    suspend fun deleteReminder(reminder: TaskReminder): Int = 
        taskReminderDao.deleteReminder(reminder)
    
    suspend fun deleteReminderById(reminderId: String): Int = 
        taskReminderDao.deleteReminderById(reminderId)
    
    /**
     * deleteTask and deleteTaskById do not call this, so removing a task's reminders is left to
     * the caller or the database.
     */
    suspend fun deleteRemindersByTask(taskId: String): Int = 
        taskReminderDao.deleteRemindersByTask(taskId)
    
    /**
     * Marks one reminder by id; which reminders count as pending in getPendingReminders is decided
     * by the DAO.
     */
    suspend fun markReminderNotified(reminderId: String) = 
        taskReminderDao.markReminderNotified(reminderId)
    
    // Notification Settings
    fun getNotificationSettingsByGroup(groupId: String): Flow<NotificationSettings?> = 
        notificationSettingsDao.getSettingsByGroup(groupId).asFlow()
    
    /**
     * These three calls act on NotificationSettings rows, kept per group; app-wide settings go
     * through saveAppSettings instead.
     */
    suspend fun insertSettings(settings: NotificationSettings): Long = 
        notificationSettingsDao.insertSettings(settings)
    
    suspend fun updateSettings(settings: NotificationSettings): Int = 
        notificationSettingsDao.updateSettings(settings)
    
    suspend fun deleteSettings(settings: NotificationSettings): Int = 
        notificationSettingsDao.deleteSettings(settings)
    
    // Permission handling
    fun requestNotificationPermission() {
    }
    
    /**
     * The runtime POST_NOTIFICATIONS permission exists only on API 33 (TIRAMISU) and later, so
     * older releases return true without a check; this only reads the state and never prompts.
     */
    fun isNotificationPermissionGranted(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true // Pre-Android 13, notifications are granted by default
        }
    }

    /**
     * True when the system exempts this package from battery optimizations.
     */
    fun isBatteryOptimizationIgnored(): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }
    
    /**
     * Opens the system request to exempt this package only when it is not already exempt, so
     * calling it while exempt shows nothing. The package: URI names this app to the dialog, and
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity Context. Failures get no
     * fallback screen, unlike openExactAlarmSettings.
     */
    fun openBatterySettings() {
        try {
            val packageName = context.packageName
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            // Log error but don't crash
            android.util.Log.e("TaskRepository", "Failed to open battery settings: ${e.message}")
        }
    }
    
    /**
     * The exact-alarm check exists only from API 31 (S); earlier releases return true with no
     * query.
     */
    fun canScheduleExactAlarms(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else {
            true // Pre-Android 12, exact alarms are granted by default
        }
    }
    
    /**
     * Reads the overlay permission for this app's Context and opens no screen.
     */
    fun canDrawOverlays(): Boolean {
        return android.provider.Settings.canDrawOverlays(context)
    }
    
    /**
     * Does nothing at all below API 31, matching canScheduleExactAlarms returning true there. If
     * the request screen cannot be started, it falls back to openAppSettings, which catches its
     * own errors.
     */
    fun openExactAlarmSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = android.net.Uri.fromParts("package", context.packageName, null)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                android.util.Log.e("TaskRepository", "Failed to open exact alarm settings: ${e.message}")
                // Fallback to general app settings
                openAppSettings()
            }
        }
    }
    
    /**
     * Last-resort screen for openExactAlarmSettings and openAutoLaunchSettings; its own failure is
     * only logged, with nothing further to try.
     */
    fun openAppSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = android.net.Uri.fromParts("package", context.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("TaskRepository", "Failed to open app settings: ${e.message}")
        }
    }

    /**
     * Builds an ordered list of candidate screens: vendor auto-start or battery-management
     * activities addressed by explicit component, then the generic battery-optimization list, then
     * this app's details page. The first candidate that resolves on this device is started, so
     * list order sets priority; on a device with none of the vendor packages, the generic list
     * page is chosen if it resolves.
     */
    fun openAutoLaunchSettings() {
        val packageName = context.packageName
        val intents = mutableListOf<Intent>()

        // Explicit-component intents resolve only when that exact package and activity class are
        // installed, which is what lets the resolve check below skip screens that are absent.
        fun componentIntent(pkg: String, className: String): Intent = Intent().apply {
            component = ComponentName(pkg, className)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Xiaomi (MIUI)
        intents += componentIntent(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        // OPPO
        intents += componentIntent(
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
        )
        // Several entries target the same kind of screen under different package or class names;
        // keeping each lets whichever one is present on a given system image resolve.
        intents += componentIntent(
            "com.oppo.safe",
            "com.oppo.safe.permission.startup.StartupAppListActivity"
        )
        // oplus safe center
        intents += componentIntent(
            "com.oplus.safecenter",
            "com.oplus.safecenter.permission.startup.StartupAppListActivity"
        )
        // iQOO
        intents += componentIntent(
            "com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
        )
        // vivo
        intents += componentIntent(
            "com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        )
        // Huawei
        intents += componentIntent(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
        )
        // Honor
        intents += componentIntent(
            "com.honor.systemmanager",
            "com.honor.systemmanager.optimize.process.ProtectActivity"
        )
        // Samsung — app battery settings
        intents += componentIntent(
            "com.samsung.android.lool",
            "com.samsung.android.sm.ui.battery.BatteryActivity"
        )
        // Generic battery-optimization list page
        intents += Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Final fallback: app details page
        intents += Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI points the details page at this app; placed last, it is used only
            // when every earlier candidate fails to resolve.
            data = android.net.Uri.fromParts("package", packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val packageManager = context.packageManager
        // A candidate counts only if resolveActivity returns non-null; a resolving intent can
        // still fail in startActivity, which is why the catch below also falls back.
        val intent = intents.firstOrNull { it.resolveActivity(packageManager) != null }
        if (intent != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                android.util.Log.e("TaskRepository", "Failed to open auto-launch settings: ${e.message}")
                // Fallback to app settings
                openAppSettings()
            }
        } else {
            // Reached only when nothing resolved, including the app details intent in the list, so
            // this call may fail in turn and just log.
            openAppSettings()
        }
    }
    
    // App Settings
    fun getAppSettings(): Flow<AppSettings?> = appSettingsDao.getSettings()
    
    /**
     * Each setter below passes a full AppSettings copy here, so the DAO receives a whole settings
     * object rather than a single field.
     */
    suspend fun saveAppSettings(settings: AppSettings) =
        appSettingsDao.saveSettings(settings)
    
    /**
     * On a fresh install with no stored row, this saves AppSettings() defaults plus the one
     * changed field.
     */
    suspend fun setNotificationsPaused(paused: Boolean) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(notificationsPaused = paused))
    }
    
    suspend fun setStartDayAtThreeAm(startAtThree: Boolean) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(startDayAtThreeAm = startAtThree))
    }
    
    /**
     * Clamped to 100..2000 ms, so 50 is stored as 100 and 5000 as 2000.
     */
    suspend fun setImportantVibrationIntervalMs(intervalMs: Int) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(importantVibrationIntervalMs = intervalMs.coerceIn(100, 2000)))
    }

    /**
     * Clamped to 50..2000 ms, so 10 is stored as 50.
     */
    suspend fun setImportantVibrationDurationMs(durationMs: Int) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(importantVibrationDurationMs = durationMs.coerceIn(50, 2000)))
    }

    suspend fun setImportantDoublePulseEnabled(enabled: Boolean) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(importantDoublePulseEnabled = enabled))
    }

    /**
     * Clamped to 40..600 ms, so 1000 is stored as 600.
     */
    suspend fun setImportantDoublePulseGapMs(gapMs: Int) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(importantDoublePulseGapMs = gapMs.coerceIn(40, 600)))
    }

    /**
     * The string goes into vibrationPattern unchanged; its format is not checked here.
     */
    suspend fun setImportantVibrationTimelinePattern(pattern: String) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(vibrationPattern = pattern))
    }

    /**
     * Changes three fields with one read and one save, applying the same clamps as the single
     * setters; for example, (30, 3000, p) stores interval 100, duration 2000 and pattern p.
     */
    suspend fun updateImportantVibrationConfig(
        intervalMs: Int,
        durationMs: Int,
        pattern: String
    ) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(
            currentSettings.copy(
                vibrationPattern = pattern,
                importantVibrationIntervalMs = intervalMs.coerceIn(100, 2000),
                importantVibrationDurationMs = durationMs.coerceIn(50, 2000)
            )
        )
    }
    
    /**
     * Stored as given, with no clamp, unlike the vibration and snooze setters.
     */
    suspend fun setAlarmDuration(duration: Int) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(alarmDuration = duration))
    }

    /**
     * Clamped to 1..120 minutes, so 0 is stored as 1 and 500 as 120.
     */
    suspend fun setImportantSnoozeMinutes(minutes: Int) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(importantSnoozeMinutes = minutes.coerceIn(1, 120)))
    }
    
    suspend fun setAutoBackupEnabled(enabled: Boolean) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(autoBackupEnabled = enabled))
    }
    
    /**
     * The day count is stored as given, with no range applied.
     */
    suspend fun setAutoBackupInterval(days: Int) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(autoBackupInterval = days))
    }

    suspend fun setAutoLaunchConfigured(configured: Boolean) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(autoLaunchConfigured = configured))
    }

    suspend fun setOpenRecurringOnLaunch(enabled: Boolean) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(openRecurringOnLaunch = enabled))
    }
    
    /**
     * Stores the given timestamp unchanged, replacing any earlier last-run value.
     */
    suspend fun updateAutoBackupLastRun(timestamp: Long) {
        val currentSettings = appSettingsDao.getSettingsSync() ?: AppSettings()
        saveAppSettings(currentSettings.copy(autoBackupLastRun = timestamp))
    }
    
    /**
     * Never returns null; when no row is stored, it returns a default AppSettings without saving
     * it, so nothing is written until a setter or saveAppSettings runs.
     */
    suspend fun getAppSettingsSync(): AppSettings {
        return appSettingsDao.getSettingsSync() ?: AppSettings()
    }
}
