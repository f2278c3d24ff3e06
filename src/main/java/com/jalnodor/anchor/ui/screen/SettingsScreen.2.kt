package com.jalnodor.anchor.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.ui.component.TimePickerDialog
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import com.jalnodor.anchor.worker.BackupWorker

// Backup and restore card, its submenu, the dialogs and the auto backup controls.
@Composable
private fun BackupSection(
    viewModel: TaskViewModel,
    settings: AppSettings?,
    backupDirUri: String?,
    onChooseFolder: () -> Unit,
    showBackupDialog: Boolean,
    onShowBackupDialog: (Boolean) -> Unit,
    backupMessage: String,
    onBackupDirSelected: (String) -> Unit,
    showRestoreDialog: Boolean,
    onShowRestoreDialog: (Boolean) -> Unit,
    showManageBackupsDialog: Boolean,
    onShowManageBackupsDialog: (Boolean) -> Unit,
    backupPath: String,
    onRestoreBackup: (String) -> Unit,
    onCreateBackup: () -> Unit,
    backupFiles: List<BackupFile>
) {
    // Captured here because runBackupNow hands the context to updateAutoBackupIntervalFull.
    val context = LocalContext.current
    
    // State for file picker result
    var pickedDirectoryUri by remember { mutableStateOf<String?>(null) }
    // State for delete confirmation dialog
    var showDeleteConfirmation by remember { mutableStateOf<BackupFile?>(null) }
    
    // Launcher for picking a directory
    val directoryPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let { 
            // Kept locally so the Manage Backups list can show the folder picked in this
            // composable. A cancelled picker returns null and changes nothing.
            pickedDirectoryUri = it.toString()
            // Update ViewModel with the selected directory
            viewModel.setBackupDirectory(it.toString())
            // The directory is stored in the view model and reported to the caller before the
            // backup is started, so the backup writes into the newly chosen folder.
            onBackupDirSelected(it.toString())
            
            // After setting the directory, create a backup automatically
            viewModel.createBackupToUri(it.toString()) { backupUri ->
                if (backupUri != null) {
                    // A non-null result opens the dialog. The dialog's text comes from
                    // backupMessage, not from this callback.
                    onShowBackupDialog(true)
                } else {
                    // A null result opens the same dialog. Only backupMessage tells the user how
                    // the backup went.
                    onShowBackupDialog(true)
                }
            }
        }
    }
    
    // UI for backup section with submenu
    Text(
        text = "Backup & Restore",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    
    // One flag controls both the backup controls and the auto backup block further down, so both
    // open and close together.
    var showBackupSubmenu by remember { mutableStateOf(false) }
    
    // The dialogs are declared inside this Column but shown in their own windows, so their
    // position here does not affect the layout.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Backup Settings category card with dropdown
        ElevatedCard(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Putting clickable before padding makes the padded area part of the tap target too.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showBackupSubmenu = !showBackupSubmenu }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Backup Settings",
                    style = MaterialTheme.typography.titleSmall
                )
                // An empty URI counts as not set, the same as null.
                Text(
                    text = if (!backupDirUri.isNullOrEmpty()) "Path set" else "Path: not set",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = if (showBackupSubmenu) "Tap to collapse" else "Tap to expand",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        
        // Backup Settings submenu content (shown when expanded)
        if (showBackupSubmenu) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Long URIs show only their tail. For example, a 70 character URI shows its
                    // last 50 characters, and anything of 50 or fewer is shown whole.
                    Text(
                        text = if (!backupDirUri.isNullOrEmpty()) {
                            // Show only the last part of the path
                            backupDirUri.takeLast(50)
                        } else {
                            "Not set"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (!backupDirUri.isNullOrEmpty()) 
                            MaterialTheme.colorScheme.primary 
                        else 
                            MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "Backup Storage Location",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                TextButton(
                    onClick = onChooseFolder
                ) {
                    Text(if (!backupDirUri.isNullOrEmpty()) "Change" else "Choose Folder")
                }
            }
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            
            // Create Backup Button - Full width
            Button(
                onClick = onCreateBackup,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Create Backup To File")
            }
            
            // Row with Restore From and Manage Backups buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The file list is refreshed before the dialog opens, so the dialog lists what
                // refreshBackupFiles loaded. The backupFiles it shows come from the caller.
                Button(
                    onClick = {
                        viewModel.refreshBackupFiles()
                        onShowRestoreDialog(true)
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Restore From File")
                }
                
                // Refreshes the list in the same way before opening the manage dialog.
                OutlinedButton(
                    onClick = { 
                        viewModel.refreshBackupFiles()
                        onShowManageBackupsDialog(true)
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Manage/View Backups")
                }
            }
        }
        
        // Backup Dialog
        if (showBackupDialog) {
            // Both dismissing the dialog and pressing OK only close it. Nothing else is reset.
            AlertDialog(
                onDismissRequest = { onShowBackupDialog(false) },
                confirmButton = {
                    TextButton(onClick = { onShowBackupDialog(false) }) {
                        Text("OK")
                    }
                },
                title = { Text("Backup Created") },
                text = { Text(backupMessage) }
            )
        }
        
        // Backup Management Dialog
        if (showManageBackupsDialog) {
            // The picker launcher is passed in so that a folder chosen from this dialog runs the
            // same store-then-backup flow as above.
            AlertDialog(
                onDismissRequest = { onShowManageBackupsDialog(false) },
                confirmButton = {
                    TextButton(onClick = { onShowManageBackupsDialog(false) }) {
                        Text("OK")
                    }
                },
                title = { Text("Manage Backups") },
                text = {
                    BackupSectionList(
                        backupFiles = backupFiles,
                        directoryPickerLauncher = directoryPickerLauncher,
                        pickedDirectoryUri = pickedDirectoryUri,
                        onDeleteRequest = { showDeleteConfirmation = it },
                    )
                }
            )
        }
        
        // Restore Dialog
        if (showRestoreDialog) {
            // Restore gets the view model and callbacks, so a restore or folder change can close
            // this dialog and open the backup dialog.
            AlertDialog(
                onDismissRequest = { onShowRestoreDialog(false) },
                confirmButton = {
                    TextButton(onClick = { onShowRestoreDialog(false) }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Select Backup") },
                text = {
                    BackupSectionRestore(
                        backupFiles = backupFiles,
                        onRestoreBackup = onRestoreBackup,
                        viewModel = viewModel,
                        onBackupDirSelected = onBackupDirSelected,
                        onShowRestoreDialog = onShowRestoreDialog,
                        onShowBackupDialog = onShowBackupDialog,
                    )
                }
            )
        }
        
        // Delete Confirmation Dialog
        showDeleteConfirmation?.let { backup ->
            AlertDialog(
                onDismissRequest = { showDeleteConfirmation = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.deleteBackup(backup.path) { }
                            showDeleteConfirmation = null
                        }
                    ) {
                        Text("Delete")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteConfirmation = null }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Delete Backup") },
                text = { 
                    Text("Are you sure you want to delete this backup?\n\nThis action cannot be undone.")
                }
            )
        }
        
        // ============================================================
        // Auto Backup Section (expandable submenu)
        // ============================================================
        if (showBackupSubmenu) {
            // The auto backup block is gated by the same flag as the backup controls above.
            Spacer(Modifier.height(8.dp))
            
            val isAutoBackupEnabled = settings?.autoBackupEnabled ?: false
            // Used only when no interval is stored. The fallback is 6 when the stored unit is
            // "hours", otherwise 7. With no settings at all the unit is null, so this gives 7,
            // which matches the "days" fallback below.
            val intervalFromSettings = (settings?.autoBackupInterval
                ?: if (settings?.autoBackupIntervalUnit == "hours") 6 else 7).toString()
            val unitFromSettings = settings?.autoBackupIntervalUnit ?: "days"
            // Used when settings are missing. The value is passed to TimePickerDialog as
            // initialMinutes.
            val timeOfDayFromSettings = settings?.autoBackupTimeOfDay ?: 120
            
            // Keyed by the settings values so local state follows settings changes.
            var autoBackupIntervalText by remember(intervalFromSettings) { mutableStateOf(intervalFromSettings) }
            // Any local unit choice that hasn't been saved is dropped when the stored unit
            // changes.
            var selectedIntervalUnit by remember(unitFromSettings) { mutableStateOf(unitFromSettings) }
            // Any picked time that hasn't been saved is dropped when the stored time changes.
            var selectedTimeOfDay by remember(timeOfDayFromSettings) { mutableStateOf(timeOfDayFromSettings) }
            var showTimePicker by remember { mutableStateOf(false) }
            var showUnitDropdown by remember { mutableStateOf(false) }
            
            // Both branches send the current local interval, unit and time. This saves edits made
            // in the fields along with the switch state.
            fun onAutoBackupToggled(enabled: Boolean) {
                if (enabled) {
                    viewModel.updateAutoBackupEnabled(
                        true,
                        autoBackupIntervalText,
                        selectedIntervalUnit,
                        selectedTimeOfDay
                    )
                } else {
                    viewModel.updateAutoBackupEnabled(
                        false,
                        autoBackupIntervalText,
                        selectedIntervalUnit,
                        selectedTimeOfDay
                    )
                }
            }
            
            // "Run Backup" calls only updateAutoBackupIntervalFull with the local interval text,
            // unit and time. It does not call createBackup here.
            fun runBackupNow() {
                viewModel.updateAutoBackupIntervalFull(
                    autoBackupIntervalText,
                    selectedIntervalUnit,
                    selectedTimeOfDay,
                    context
                )
            }
            
            // The message from createBackup goes to onBackupDirSelected before the dialog opens.
            // The dialog itself always shows backupMessage.
            fun backupNow() {
                viewModel.createBackup { message ->
                    onBackupDirSelected(message)
                    onShowBackupDialog(true)
                }
            }
            
            // Auto Backup Settings Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Auto Backup",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = "Schedule automatic backups",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The switch shows the stored setting, not local state. It flips only after the
                // view model updates settings.
                Switch(
                    checked = isAutoBackupEnabled,
                    onCheckedChange = { onAutoBackupToggled(it) }
                )
            }
            
            // Auto Backup Settings (expanded when enabled)
            if (isAutoBackupEnabled) {
                // The interval, unit, time and action buttons appear only while the stored setting
                // is enabled.
                Spacer(Modifier.height(8.dp))
                
                // Interval and Unit selector - side by side
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Empty text passes the digit check, and so do leading zeros. Char.isDigit
                    // also accepts digits from other scripts, so the view model receives raw text
                    // that it must parse itself.
                    OutlinedTextField(
                        value = autoBackupIntervalText,
                        onValueChange = { if (it.all { char -> char.isDigit() }) { autoBackupIntervalText = it } },
                        modifier = Modifier.weight(1f),
                        label = { Text("Interval") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    // Unit dropdown
                    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                        OutlinedButton(
                            onClick = { showUnitDropdown = true },
                            modifier = Modifier
                        ) {
                            // Any unit other than "hours" is labelled Days.
                            Text(if (selectedIntervalUnit == "hours") "Hours" else "Days")
                        }
                        DropdownMenu(
                            expanded = showUnitDropdown,
                            onDismissRequest = { showUnitDropdown = false }
                        ) {
                            // Changing the unit updates local state only. It is saved through the
                            // switch or "Run Backup".
                            DropdownMenuItem(
                                text = { Text("Hours") },
                                onClick = { selectedIntervalUnit = "hours"; showUnitDropdown = false }
                            )
                            DropdownMenuItem(
                                text = { Text("Days") },
                                onClick = { selectedIntervalUnit = "days"; showUnitDropdown = false }
                            )
                        }
                    }
                }
                
                Spacer(Modifier.height(8.dp))
                
                // Time of day picker (shown in days mode)
                if (selectedIntervalUnit == "days") {
                    // The time row is hidden in hours mode, but selectedTimeOfDay is still sent
                    // with every save.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Backup time: ${BackupWorker.formatTimeOfDay(selectedTimeOfDay)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        TextButton(onClick = { showTimePicker = true }) {
                            Text("Change")
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                
                // Run Now button
                Button(
                    onClick = { runBackupNow() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Run Backup")
                }
                
                Spacer(Modifier.height(8.dp))
                
                // Backup Now button
                OutlinedButton(
                    onClick = { backupNow() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Backup Now") }
                
                // Time picker dialog
                if (showTimePicker) {
                    // Confirming a time sets local state only. The time is not stored until "Run
                    // Backup" or the switch saves it.
                    TimePickerDialog(
                        initialMinutes = selectedTimeOfDay,
                        title = "Select backup time",
                        onDismiss = { showTimePicker = false },
                        onConfirm = { minutes ->
                            selectedTimeOfDay = minutes
                            showTimePicker = false
                        }
                    )
                }
            }
        }
    }
}
