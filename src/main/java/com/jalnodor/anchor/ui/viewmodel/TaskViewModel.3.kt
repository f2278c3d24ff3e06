package com.jalnodor.anchor.ui.viewmodel

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.backup.BackupManager
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.worker.BackupWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TaskViewModel(
    val repository: TaskRepository,
    private val settings: StateFlow<AppSettings>,
    private val backupManager: BackupManager
) : ViewModel() {

    val backupFiles = mutableStateOf<List<BackupFile>>(emptyList())

    private suspend fun rescheduleNotificationsAfterRestore() {
        // Pause before reading tasks so the freshly restored data is what gets read; without the
        // wait, rescheduling could read rows from before the restore.
        delay(200)
        val allTasks = repository.getAllTasksSync()
        Log.d("TaskViewModel", "Rescheduling notifications for ${allTasks.size} tasks after restore")
        allTasks.forEach { task ->
            if (!task.isCompleted || task.isRepeating) {
                scheduleTaskReminders(task)
            }
        }
    }
    // Last-applied backup-schedule signature; avoids re-scheduling on unrelated changes.
    private var lastAutoBackupScheduleSignature: String? = null

    // Auto backup management
    fun setAutoBackup(
        enabled: Boolean,
        interval: Int,
        intervalUnit: String = "days",
        timeOfDay: Int = 120
    ) {
        viewModelScope.launch {
            val currentSettings = repository.getAppSettingsSync() ?: AppSettings()
            // An interval below 1, including zero or a negative, is clamped to 1 so the worker
            // never gets a non-positive period.
            val safeInterval = if (interval < 1) 1 else interval
            val updatedSettings = currentSettings.copy(
                autoBackupEnabled = enabled,
                autoBackupInterval = safeInterval,
                autoBackupIntervalUnit = intervalUnit,
                autoBackupTimeOfDay = timeOfDay,
                lastModified = System.currentTimeMillis()
            )
            repository.saveAppSettings(updatedSettings)
            // Cancel any previous worker; reschedule only if enabling
            BackupWorker.cancelBackup(repository.getContext())
            if (enabled) {
                BackupWorker.scheduleBackup(repository.getContext(), safeInterval, intervalUnit, timeOfDay)
            }
            // Record what was just applied so a later reconcile with the same settings makes no
            // second scheduling call.
            lastAutoBackupScheduleSignature = autoBackupSignature(updatedSettings)
        }
    }

    /**
     * Only the four schedule fields go into the key; for example "true|3|days|120". Changes to
     * other settings leave it unchanged.
     */
    private fun autoBackupSignature(s: AppSettings): String =
        "${s.autoBackupEnabled}|${s.autoBackupInterval}|${s.autoBackupIntervalUnit}|${s.autoBackupTimeOfDay}"

    /**
     * Reconciles the auto-backup worker with the given settings, doing nothing
     * when the backup schedule is unchanged since it was last applied.
     */
    internal fun reconcileAutoBackupSchedule(s: AppSettings) {
        val signature = autoBackupSignature(s)
        // Identical schedule since the last apply; skip to avoid rescheduling on unrelated
        // settings updates.
        if (signature == lastAutoBackupScheduleSignature) return
        if (s.autoBackupEnabled) {
            val safeInterval = s.autoBackupInterval.coerceAtLeast(1)
            BackupWorker.scheduleBackup(
                repository.getContext(),
                safeInterval,
                s.autoBackupIntervalUnit,
                s.autoBackupTimeOfDay
            )
        } else {
            BackupWorker.cancelBackup(repository.getContext())
        }
        lastAutoBackupScheduleSignature = signature
    }

    fun refreshBackupFiles() {
        viewModelScope.launch {
            backupFiles.value = backupManager.getBackupFiles()
        }
    }

    fun setBackupDirectory(uriString: String?) {
        viewModelScope.launch {
            // With no stored settings the directory is not saved and the list is not refreshed.
            val currentSettings = repository.getAppSettingsSync() ?: return@launch
            val updated = currentSettings.copy(backupDirectoryUri = uriString)
            repository.saveAppSettings(updated)
            refreshBackupFiles()
        }
    }

    fun deleteBackup(path: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val ok = backupManager.deleteBackup(path)
            // The list is reloaded only after a successful delete; on failure it is left as is and
            // the callback gets false.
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

    fun updateNotificationsPaused(paused: Boolean) {
        viewModelScope.launch {
            repository.setNotificationsPaused(paused)
        }
    }

}
