package com.jalnodor.anchor.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import com.jalnodor.anchor.worker.BackupWorker

// State accessors for the backup section and the handlers for picking a backup
// location, toggling auto backup and running a backup of all files.
private fun currentBackupFile(state: MutableState<BackupFile?>): BackupFile? = state.value

private fun currentBackupFileForDisplay(state: MutableState<BackupFile?>): BackupFile? = state.value

private fun isAutoBackupEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoBackupEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun autoBackupIntervalText(state: MutableState<String>): String = state.value

private fun autoBackupUnitText(state: MutableState<String>): String = state.value

private fun autoBackupTimeOfDay(state: MutableState<Int>): Int = state.value

private fun setAutoBackupTimeOfDay(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isToggleOn(state: MutableState<Boolean>): Boolean = state.value

private fun setToggleOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSecondToggleOn(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondToggleOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onBackupLocationPicked(
    context: Context,
    viewModel: TaskViewModel,
    selectedBackupFileForMove: MutableState<BackupFile?>,
    setFeedbackMessage: (String?) -> Unit,
    setFeedbackIsSuccess: (Boolean) -> Unit,
    uri: Uri?,
) {
    val file = currentBackupFile(selectedBackupFileForMove)
    if (uri != null && file != null) {
        // Persist both read and write grants so the picked location stays usable after this picker
        // result is gone.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )

        // The backup list is refreshed after every move attempt, whether or not it succeeded.
        viewModel.moveBackup(file.path, uri.toString()) { ok ->
            setFeedbackMessage(if (ok) "Backup moved" else "Move failed")
            setFeedbackIsSuccess(true)
            viewModel.refreshBackupFiles()
        }
    }
    // Cleared even when the picker returns null or no file was chosen, so a cancelled pick also
    // ends the pending move.
    setCurrentBackupFile(selectedBackupFileForMove, null)
}

private fun onAutoBackupToggled(
    viewModel: TaskViewModel,
    autoBackupIntervalText: MutableState<String>,
    autoBackupUnitText: MutableState<String>,
    autoBackupTimeOfDay: MutableState<Int>,
    enabled: Boolean,
) {
    // Blank or non-numeric text falls back by unit: "hours" gives 6, any other unit gives 7. For
    // example, "" with "days" gives 7.
    val interval = autoBackupIntervalText(autoBackupIntervalText).toIntOrNull()
        ?: if (autoBackupUnitText(autoBackupUnitText) == "hours") 6 else 7
    viewModel.setAutoBackup(
        enabled = enabled,
        interval = interval,
        unit = autoBackupUnitText(autoBackupUnitText),
        timeOfDay = autoBackupTimeOfDay(autoBackupTimeOfDay),
    )
}

/**
 * Always passes enabled = true, whatever the toggle state holds.
 */
private fun onAutoBackupEnabled(
    viewModel: TaskViewModel,
    context: Context,
    autoBackupIntervalText: MutableState<String>,
    autoBackupUnitText: MutableState<String>,
    autoBackupTimeOfDay: MutableState<Int>,
) {
    val interval = autoBackupIntervalText(autoBackupIntervalText).toIntOrNull()
        ?: if (autoBackupUnitText(autoBackupUnitText) == "hours") 6 else 7
    viewModel.setAutoBackup(
        enabled = true,
        interval = interval,
        unit = autoBackupUnitText(autoBackupUnitText),
        timeOfDay = autoBackupTimeOfDay(autoBackupTimeOfDay),
    )
    // The text repeats the same fallback as the interval passed above, so an empty field reads
    // "every 6 hours" or "every 7 days at …".
    Toast.makeText(
        context,
        if (autoBackupUnitText(autoBackupUnitText) == "hours") {
            "Auto backup set for every ${autoBackupIntervalText(autoBackupIntervalText).toIntOrNull() ?: 6} hours"
        } else {
            "Auto backup set for every ${autoBackupIntervalText(autoBackupIntervalText).toIntOrNull() ?: 7} days at ${BackupWorker.formatTimeOfDay(autoBackupTimeOfDay(autoBackupTimeOfDay))}"
        },
        Toast.LENGTH_SHORT,
    ).show()
}

private fun onRunBackupAll(
    viewModel: TaskViewModel,
    setFeedbackMessage: (String?) -> Unit,
    setFeedbackIsSuccess: (Boolean) -> Unit,
) {
    // A null path means the backup failed; any non-null path counts as a run.
    viewModel.backupAll { path ->
        val message = if (path != null) "Auto backup ran now" else "Auto backup run failed"
        setFeedbackMessage(message)
        setFeedbackIsSuccess(true)
    }
}
