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
            model.backupAll { success ->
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
