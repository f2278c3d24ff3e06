/*
 * Lays out the contents of two backup dialogs in Compose: one list for managing backups and one
 * for restoring a backup. BackupSectionList keeps the move and delete selections and a feedback
 * message as remembered state. It hands the selections to BackupSectionContent, which only writes
 * them when a row button is tapped. A move selection is followed by a folder-picker launch, and a
 * delete selection is passed up through onDeleteRequest and then cleared. BackupSectionRestore
 * keeps no local state and switches dialogs from the restore result callback.
 */
package com.jalnodor.anchor.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.Output
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel

/**
 * Holds no state of its own: both MutableState fields belong to the caller, so a new instance on
 * each recomposition loses nothing, and taps are seen by whoever created the states.
 */
internal class BackupSectionContent(
    private val backupFiles: List<BackupFile>,
    private val moveDestinationPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val selectedBackupToMove: MutableState<BackupFile?>,
    private val selectedBackupToDelete: MutableState<BackupFile?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty list shows only the message and no buttons, so neither selection can be
            // set.
            if (backupFiles.isEmpty()) {
                Text("No backups found")
            } else {
                backupFiles.forEach { backup ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1f lets the name take whatever width the two icon buttons, spaced
                        // 8.dp apart, leave over, which keeps the buttons at the end of the row.
                        Text(
                            text = backup.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Remember which backup is being moved, then ask for the destination
                        val move = remember(backup, moveDestinationPicker) { {
                            selectedBackupToMove.value = backup
                            // Passing null gives the picker no starting folder; the selection
                            // written just before this is what BackupSectionList passes, along
                            // with the picked folder, to its result handler.
                            moveDestinationPicker.launch(null)
                        } }
                        IconButton(onClick = move) {
                            ExternalOutputIcon()
                        }
                        // This only records the choice; BackupSectionList turns it into the actual
                        // delete request.
                        val delete = remember(backup) { { selectedBackupToDelete.value = backup } }
                        IconButton(onClick = delete) {
                            AnchorClipped()
                        }
                    }
                }
            }
        }
    }
}

// Icon of the move button: the backup goes out to another folder.
@Composable
private fun ExternalOutputIcon() {
    Icon(imageVector = Icons.Filled.Output, contentDescription = "Move backup")
}

// Icon of the delete button: the app's anchor, clipped to a circle.
@Composable
private fun AnchorClipped() {
    Icon(
        imageVector = Icons.Filled.Anchor,
        contentDescription = "Delete backup",
        modifier = Modifier.clip(CircleShape),
    )
}

// Body of the Manage Backups dialog: the folder picked here, the backups with their move and delete
// buttons, and how the last move went. It owns the selections BackupSectionContent records: a move
// selection is read by its own folder picker, a delete selection is handed to onDeleteRequest.
@Composable
internal fun BackupSectionList(
    viewModel: TaskViewModel,
    backupFiles: List<BackupFile>,
    directoryPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    pickedDirectoryUri: String?,
    onDeleteRequest: (BackupFile) -> Unit,
) {
    val context = LocalContext.current
    val selectedBackupToMove = remember { mutableStateOf<BackupFile?>(null) }
    val selectedBackupToDelete = remember { mutableStateOf<BackupFile?>(null) }
    // Written only through the setter handed to onBackupLocationPicked, and shown above the list
    // until it is replaced.
    var feedbackMessage by remember { mutableStateOf<String?>(null) }
    // This tree picker is separate from directoryPickerLauncher, so a move destination never goes
    // through the caller's folder result.
    val moveDestinationPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        onBackupLocationPicked(context, viewModel, selectedBackupToMove, { feedbackMessage = it }, { }, uri)
    }
    // Resetting the selection to null after the request lets the same backup be requested again: a
    // write equal to the current value changes nothing, so a second tap on the same row would
    // otherwise start no new effect.
    selectedBackupToDelete.value?.let { backup ->
        LaunchedEffect(backup) {
            onDeleteRequest(backup)
            selectedBackupToDelete.value = null
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = pickedDirectoryUri?.takeLast(50) ?: "Back up to another folder",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = { directoryPickerLauncher.launch(null) }) {
                Text("Choose Folder")
            }
        }
        feedbackMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Builds a fresh BackupSectionContent on every recomposition and calls it at once through
        // its invoke operator; the trailing () is that call.
        BackupSectionContent(backupFiles, moveDestinationPicker, selectedBackupToMove, selectedBackupToDelete)()
    }
}

// Body of the Restore dialog: tapping a backup restores it, then this dialog closes and the backup
// dialog tells how the restore went.
@Composable
internal fun BackupSectionRestore(
    backupFiles: List<BackupFile>,
    onRestoreBackup: (String) -> Unit,
    viewModel: TaskViewModel,
    onBackupMessageChange: (String) -> Unit,
    onShowRestoreDialog: (Boolean) -> Unit,
    onShowBackupDialog: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top) {
        if (backupFiles.isEmpty()) {
            Text("No backups found")
        } else {
            backupFiles.forEach { backup ->
                TextButton(
                    onClick = {
                        onRestoreBackup(backup.path)
                        viewModel.restoreFromBackup(backup.path) { success ->
                            onBackupMessageChange(if (success) "Backup restored: ${backup.name}" else "Restore failed")
                            // For a backup named a.zip, success sets "Backup restored: a.zip",
                            // while failure sets "Restore failed" without the name; the message is
                            // set before the dialogs swap.
                            onShowRestoreDialog(false)
                            onShowBackupDialog(true)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(backup.name)
                }
            }
        }
    }
}
