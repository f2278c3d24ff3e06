package com.jalnodor.anchor.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel

// Accessors for the screen's remembered state holders.

private fun backupFiles(state: MutableState<List<BackupFile>>): List<BackupFile> = state.value

internal fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

internal fun setReadEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun backupDone(state: MutableState<Boolean>): Boolean = state.value

private fun setBackupDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun backupResult(state: MutableState<String>): String = state.value

private fun setBackupResult(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readInProgress(state: MutableState<Boolean>): Boolean = state.value

private fun setReadInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDone(state: MutableState<Boolean>): Boolean = state.value

private fun setReadDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun directoryLabel(state: MutableState<String>): String = state.value

private fun backupAfterPicking(state: MutableState<Boolean>): Boolean = state.value

private fun setBackupAfterPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun showRestorePicker(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowRestorePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Handler for a picked backup directory: persists read and write access, saves the chosen
// location, and, if a backup was requested before picking, immediately writes a backup there.
private fun onBackupDirectoryPicked(
    context: Context,
    model: TaskViewModel,
    backupAfterPicking: MutableState<Boolean>,
    backupResult: MutableState<String>,
    backupDone: MutableState<Boolean>,
    uri: Uri?
) {
    if (uri != null) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Persisting the grant keeps access to the directory after the app restarts. Requesting a
        // flag the picker did not grant throws SecurityException.
        context.contentResolver.takePersistableUriPermission(uri, flags)
        model.setBackupDirectory(uri.toString())
        if (backupAfterPicking(backupAfterPicking)) {
            // Clear the request before starting the backup, so a later pick does not trigger a
            // second backup.
            setBackupAfterPicking(backupAfterPicking, false)
            // A non-null callback value counts as success. Null means the backup failed.
            model.backupAll(uri) { success ->
                setBackupResult(backupResult, if (success != null) "Backup saved!" else "Backup failed")
                // Set only after the result text is written, so anything reacting to the done flag
                // sees the final message.
                setBackupDone(backupDone, true)
            }
        }
    } else {
        // A cancelled pick drops the pending backup request. Otherwise the next successful pick
        // would start an unrequested backup.
        setBackupAfterPicking(backupAfterPicking, false)
    }
}

/**
 * Calculate the next occurrence time for a recurring task
 */
internal fun calculateNextRecurringTime(
    task: com.jalnodor.anchor.domain.model.Task,
    currentTime: Long
): Long {
    // Only reminderTime is used as the base for recurring reminders
    val lastReminderTime = task.reminderTime ?: return currentTime
    
    // If the original reminder time hasn't passed yet, use it
    if (lastReminderTime > currentTime) {
        return lastReminderTime
    }
    
    // Convert to LocalDateTime for easier manipulation
    var nextTime = java.time.Instant.ofEpochMilli(lastReminderTime)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDateTime()
    
    // Get the recurrence interval (default to 1 if not positive)
    val interval = if (task.recurrenceInterval > 0) task.recurrenceInterval else 1
    
    // Advance by the interval one at a time until we reach a future time
    while (nextTime.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() <= currentTime) {
        // Frequency matching ignores case, and a null or unknown frequency advances daily.
        // Stepping the local wall-clock time keeps the same hour of day across daylight-saving
        // changes.
        nextTime = when (task.recurrenceFrequency?.lowercase() ?: "daily") {
            "daily" -> nextTime.plusDays(interval.toLong())
            "weekly" -> nextTime.plusWeeks(interval.toLong())
            "monthly" -> nextTime.plusMonths(interval.toLong())
            "yearly" -> nextTime.plusYears(interval.toLong())
            else -> nextTime.plusDays(interval.toLong())
        }
    }
    
    // The loop exits only once the time is strictly after currentTime.
    return nextTime
        .atZone(java.time.ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
}

internal fun formatIntervalMinutes(minutes: Int): String {
    // Hours are truncated, so 90 becomes "1h" and 119 becomes "1h".
    return if (minutes < 60) {
        "$minutes min"
    } else {
        "${minutes / 60}h"
    }
}
