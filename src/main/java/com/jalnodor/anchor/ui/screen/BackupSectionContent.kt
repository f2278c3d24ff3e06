package com.jalnodor.anchor.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.backup.BackupFile

/**
 * Holds no state of its own: the move and delete selections live in MutableState owned by the
 * caller, which also reacts to them.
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
            // An empty list shows a message instead of an empty column.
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
                        Text(
                            text = backup.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Remember which backup is being moved, then ask for the destination
                        val move = remember(backup, moveDestinationPicker) { {
                            // The selection must be stored before launching, because the picker's
                            // result callback only receives the destination Uri and has to read
                            // which backup to move from this state.
                            selectedBackupToMove.value = backup
                            // Launched with null, so the picker starts without an initial
                            // location.
                            moveDestinationPicker.launch(null)
                        } }
                        IconButton(onClick = move) {
                            ExternalOutputIcon()
                        }
                        // Deleting only records the selection; confirmation and the actual removal
                        // happen wherever selectedBackupToDelete is observed, so a second tap on
                        // another row replaces the pending choice.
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
