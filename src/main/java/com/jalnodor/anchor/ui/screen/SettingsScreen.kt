/*
 * Renders the settings page in Jetpack Compose and turns each control into a call on
 * TaskViewModel. Stored values come in as flows collected with collectAsState and go back only
 * through the view model's update calls, while the screen itself keeps only dialog, picker and
 * in-progress edit state. Two flags switch the Scaffold content between the settings list, the
 * vibration timeline editor and the reminder queue. Backup actions pass through BackupSection and
 * the file-level handlers, which read the remembered state holders they are given, call the view
 * model, and set the shared dialog message from its callbacks. The vibration editor keeps blocks
 * as start/end fractions of one cycle; normalized, toPattern and parsePatternToTimings turn them
 * into a stored pattern string and a looping waveform, and buildReminderQueue merges future
 * one-off reminders with recurring tasks' next times, sorted by time.
 */
package com.jalnodor.anchor.ui.screen

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import com.jalnodor.anchor.backup.BackupFile
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.ui.component.TimePickerDialog
import com.jalnodor.anchor.worker.BackupWorker
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.ceil
import kotlin.math.roundToInt
import android.os.VibrationEffect
import androidx.compose.runtime.MutableIntState
import java.util.Locale
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.graphics.vector.ImageVector
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import java.time.format.DateTimeFormatter

// Settings page: app preferences, quick reminders, important reminder options, backups,
// permissions and debug tools. Shows the vibration timeline editor or the reminder queue
// in place of the list while one of them is open.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: TaskViewModel, onShowPermissions: () -> Unit = {}) {
    // settings is nullable, so every read below goes through ?. with its own default, for example
    // true for the 24 hour clock, 30 for the alarm duration and 10 for snooze minutes.
    val settings by viewModel.settings.collectAsState()
    val reminders by viewModel.allReminders.collectAsState()
    val recurringTasks by viewModel.recurringTasks.collectAsState()
    val tasks by viewModel.tasks.collectAsState()
    // backupFiles is read from a Compose State rather than a collected flow. The restore and
    // manage buttons in BackupSection call refreshBackupFiles before opening the dialogs that list
    // this value.
    val backupFiles by viewModel.backupFiles

    val context = LocalContext.current
    // These flags live in remember, so they survive recomposition but reset when SettingsScreen
    // leaves the composition. showReminderQueue and showVibrationTimelineEditor choose which of
    // the three views the Scaffold content shows.
    var showReminderQueue by remember { mutableStateOf(false) }
    var showBackupDialog by remember { mutableStateOf(false) }
    var backupMessage by remember { mutableStateOf("") }
    var showRestoreDialog by remember { mutableStateOf(false) }
    var showManageBackupsDialog by remember { mutableStateOf(false) }
    var restorePath by remember { mutableStateOf("") }
    // Set only by onCreateBackup when no folder is stored, so that the picker result knows to
    // start a backup right after saving the folder. The picker callback clears it on both a pick
    // and a cancel.
    var pendingBackupAfterDirectoryPick by remember { mutableStateOf(false) }
    var showVibrationTimelineEditor by remember { mutableStateOf(false) }
    // This launcher serves both the Choose Folder/Change button and the Create Backup path when no
    // folder is stored; BackupSection keeps a second OpenDocumentTree launcher of its own for the
    // manage dialog. launch(null) opens the picker without a starting folder.
    val directoryPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            try {
                // Persisting read and write grants lets the app reach the same tree after a
                // process restart. Any failure is swallowed so the folder URI is still stored on
                // the next line.
                val takeFlags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                context.contentResolver.takePersistableUriPermission(uri, takeFlags)
            } catch (_: Throwable) { /* ignore */ }
            viewModel.setBackupDirectory(uri.toString())
            // The flag is copied and cleared before backupAll starts, so a later Choose Folder
            // pick does not start another backup.
            val shouldRunBackup = pendingBackupAfterDirectoryPick
            pendingBackupAfterDirectoryPick = false
            if (shouldRunBackup) {
                // A null path means the backup failed. Either outcome opens the dialog with a
                // message. The picked folder is handed over, as the stored one may not be saved yet.
                viewModel.backupAll(uri) { path ->
                    backupMessage = if (path != null) "Backup saved!" else "Backup failed"
                    showBackupDialog = true
                }
            }
        } else if (pendingBackupAfterDirectoryPick) {
            // A cancelled pick only shows a message when Create Backup started it; a cancelled
            // Choose Folder pick changes nothing.
            pendingBackupAfterDirectoryPick = false
            backupMessage = "Please choose a folder to save backups."
            showBackupDialog = true
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    if (showReminderQueue) {
                        // Back only clears the view's flag. The settings list, including its
                        // scroll state from rememberScrollState, is composed again from scratch
                        // because it left the composition.
                        IconButton(onClick = { showReminderQueue = false }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                            )
                        }
                    } else if (showVibrationTimelineEditor) {
                        IconButton(onClick = { showVibrationTimelineEditor = false }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                            )
                        }
                    } else {
                        IconButton(onClick = {}) {}
                    }
                },
            )
        },
        content = { padding ->
              if (showVibrationTimelineEditor) {
                // The editor is checked before the queue. Both flags are set only from buttons
                // inside the settings list, which is not shown while either is on, so only one of
                // them is on at a time.
                VibrationTimelineEditorView(
                    settings = settings,
                    onStop = { showVibrationTimelineEditor = false },
                    onSave = { intervalMs, durationMs, patternType ->
                        viewModel.updateImportantVibrationConfig(intervalMs, durationMs, patternType)
                    },
                    modifier = Modifier.fillMaxWidth().padding(padding).padding(16.dp),
                )
            } else if (showReminderQueue) {
                // use24HourFormat falls back to true while settings is null, matching the default
                // of the Use 24h Format toggle below.
                ReminderQueueView(
                    reminders,
                    recurringTasks,
                    tasks,
                    use24HourFormat = settings?.use24HourFormat ?: true,
                    modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                )
            } else {
                // Every section sits in one scrolling Column, so all of them are composed at once
                // rather than lazily.
                Column(
                    modifier =
                        Modifier.fillMaxWidth()
                            .padding(padding)
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "App Preferences",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    // Each toggle shows the stored value and writes straight to the view model.
                    // The Switch is controlled by settings, so it moves only once the new value
                    // flows back through the collected settings.
                    SettingToggleItem(
                        title = "Pause Notifications",
                        description = "Temporarily stop all task reminders",
                        checked = settings?.notificationsPaused == true,
                        onCheckedChange = { viewModel.updateNotificationsPaused(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingToggleItem(
                        title = "Start Day at 3 AM",
                        description = "Consider the new day to start at 3 AM instead of midnight",
                        checked = settings?.startDayAtThreeAm == true,
                        onCheckedChange = { viewModel.updateStartDayAtThreeAm(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingToggleItem(
                        title = "Use 24h Format",
                        description =
                            "Use 24-hour clock instead of AM/PM in time pickers",
                        checked = settings?.use24HourFormat ?: true,
                        onCheckedChange = { viewModel.updateUse24HourFormat(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingToggleItem(
                        title = "Open Recurring tab on app launch",
                        description = "Start app on the Recurring reminders view",
                        checked = settings?.openRecurringOnLaunch == true,
                        onCheckedChange = { viewModel.updateOpenRecurringOnLaunch(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text(
                        "App Theme",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    var themeExpanded by remember { mutableStateOf(false) }
                    val themeOptions = listOf("Light", "Dark", "System")
                    // Stored theme values are the lowercase keys light, dark and system. Any other
                    // value, including null settings, shows as System, and the menu maps each
                    // label back to one of the same three keys.
                    val currentTheme = settings?.themeMode ?: "system"
                    val themeLabel =
                        when (currentTheme) {
                            "light" -> "Light"
                            "dark" -> "Dark"
                            else -> "System"
                        }
                    // Tapping the read-only field, which is the menuAnchor, toggles themeExpanded
                    // through onExpandedChange. Choosing an item closes the menu first and then
                    // saves the mode.
                    ExposedDropdownMenuBox(
                        expanded = themeExpanded,
                        onExpandedChange = { themeExpanded = it },
                    ) {
                        TextField(
                            value = themeLabel,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Theme") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(
                                    expanded = themeExpanded
                                )
                            },
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                        )
                        DropdownMenu(
                            expanded = themeExpanded,
                            onDismissRequest = { themeExpanded = false },
                        ) {
                            themeOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        themeExpanded = false
                                        val mode =
                                            when (option) {
                                                "Light" -> "light"
                                                "Dark" -> "dark"
                                                else -> "system"
                                            }
                                        viewModel.updateThemeMode(mode)
                                    },
                                )
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text(
                        text = "Quick Reminders",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 0.dp, bottom = 8.dp),
                    )
                    // Adding and removing both rebuild the whole list and send it to
                    // updateQuickReminderIntervals rather than changing one item. quickInput is
                    // screen-local and is not saved until Add succeeds.
                    val quickIntervals = settings?.quickReminderIntervals ?: emptyList()
                    var quickInput by remember { mutableStateOf("") }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedTextField(
                                value = quickInput,
                                onValueChange = { v ->
                                    if (v.all { it.isDigit() }) quickInput = v
                                },
                                label = { Text("Minutes") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier = Modifier.weight(1f),
                            )
                            Button(
                                onClick = {
                                    val mins = quickInput.toIntOrNull()
                                    if (mins != null && mins > 0) {
                                        val next = (quickIntervals + mins).distinct().sorted()
                                        viewModel.updateQuickReminderIntervals(next)
                                        quickInput = ""
                                    }
                                },
                                modifier = Modifier.align(Alignment.CenterVertically),
                            ) { Text("Add") }
                        }
                        // FlowRow wraps the chips onto new lines as the list grows.
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each chip's trailing button removes that value and re-sorts the
                            // rest; tapping the chip itself does nothing.
                            quickIntervals.forEach { mins ->
                                androidx.compose.material3.InputChip(
                                    selected = false,
                                    onClick = { /* no-op */ },
                                    label = { Text("${mins}m") },
                                    trailingIcon = {
                                        IconButton(
                                            onClick = {
                                                val next = (quickIntervals - mins).sorted()
                                                viewModel.updateQuickReminderIntervals(next)
                                            },
                                            modifier = Modifier.size(18.dp),
                                        ) {
                                            Icon(
                                                imageVector = Icons.Filled.Check,
                                                contentDescription = "Remove $mins",
                                                modifier = Modifier.size(14.dp),
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    Text(
                        text = "Important Reminders",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 0.dp, bottom = 8.dp),
                    )
                    Text(
                        text = "Vibration Pattern Editor",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    val currentInterval = settings?.importantVibrationIntervalMs ?: 250
                    val currentDuration = settings?.importantVibrationDurationMs ?: 250
                    // Interval is the whole cycle and duration the on time, both in ms, so the off
                    // time shown is their difference, raised to at least 50. Example: 1000 and 250
                    // show "250ms on / 750ms off", while the defaults 250 and 250 show "250ms on /
                    // 50ms off".
                    val currentGap = (currentInterval - currentDuration).coerceAtLeast(50)
                    Text(
                        text = "Current: ${currentDuration}ms on / ${currentGap}ms off",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Opening the editor replaces this whole list with
                    // VibrationTimelineEditorView. Its edits reach settings only through Save and
                    // Test.
                    OutlinedButton(
                        onClick = { showVibrationTimelineEditor = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open Timeline Editor")
                    }
                    Text(
                        "Alarm Duration (seconds)",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    val durationOptions = listOf(
                        10 to "10s",
                        15 to "15s",
                        20 to "20s",
                        30 to "30s",
                        45 to "45s",
                        60 to "60s",
                        90 to "90s",
                        120 to "120s (2 min)",
                    )
                    // The label comes from the option list when the stored seconds match an entry,
                    // and is otherwise built from the number. Example: 120 shows "120s (2 min)"
                    // and 25 shows "25s". Picking an option closes the menu and saves its seconds
                    // at once.
                    val alarmDuration = settings?.alarmDuration ?: 30
                    val currentDurationLabel =
                        durationOptions.find { it.first == alarmDuration }?.second ?: "${alarmDuration}s"
                    var durationExpanded by remember { mutableStateOf(false) }
                    ExposedDropdownMenuBox(
                        expanded = durationExpanded,
                        onExpandedChange = { durationExpanded = it },
                    ) {
                        TextField(
                            value = currentDurationLabel,
                            onValueChange = {},
                            readOnly = true,
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = durationExpanded)
                            },
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                        )
                        DropdownMenu(
                            expanded = durationExpanded,
                            onDismissRequest = { durationExpanded = false },
                        ) {
                            durationOptions.forEach { (durationSeconds, durationLabel) ->
                                DropdownMenuItem(
                                    text = { Text(durationLabel) },
                                    onClick = {
                                        durationExpanded = false
                                        viewModel.updateAlarmDuration(durationSeconds)
                                    },
                                )
                            }
                        }
                    }
                    Text(
                        "Snooze Duration (minutes)",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // The snooze label is built straight from the stored minutes, so a stored
                    // value that is not one of these options still displays correctly.
                    val snoozeOptions = listOf(1, 3, 5, 10, 15, 20, 30, 45, 60)
                    val currentSnooze = settings?.importantSnoozeMinutes ?: 10
                    val snoozeLabel = "${currentSnooze} min"
                    var snoozeExpanded by remember { mutableStateOf(false) }
                    ExposedDropdownMenuBox(
                        expanded = snoozeExpanded,
                        onExpandedChange = { snoozeExpanded = it },
                    ) {
                        TextField(
                            value = snoozeLabel,
                            onValueChange = {},
                            readOnly = true,
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = snoozeExpanded)
                            },
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                        )
                        DropdownMenu(
                            expanded = snoozeExpanded,
                            onDismissRequest = { snoozeExpanded = false },
                        ) {
                            snoozeOptions.forEach { minutes ->
                                DropdownMenuItem(
                                    text = { Text("$minutes min") },
                                    onClick = {
                                        snoozeExpanded = false
                                        viewModel.updateImportantSnoozeMinutes(minutes)
                                    },
                                )
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    val backupDir = settings?.backupDirectoryUri
                    // BackupSection receives the screen's dialog flags, message and restore path
                    // as value-and-setter pairs, so the folder picker callback above and the
                    // section's own dialogs drive the same backup dialog.
                    BackupSection(
                        viewModel = viewModel,
                        settings = settings,
                        backupDirUri = backupDir,
                        onChooseFolder = {
                            directoryPickerLauncher.launch(null)
                        },
                        showBackupDialog = showBackupDialog,
                        onShowBackupDialog = { showBackupDialog = it },
                        backupMessage = backupMessage,
                        onBackupMessageChange = { backupMessage = it },
                        showRestoreDialog = showRestoreDialog,
                        onShowRestoreDialog = { showRestoreDialog = it },
                        showManageBackupsDialog = showManageBackupsDialog,
                        onShowManageBackupsDialog = { showManageBackupsDialog = it },
                        backupPath = restorePath,
                        onRestoreBackup = { restorePath = it },
                        onCreateBackup = {
                            if (!settings?.backupDirectoryUri.isNullOrEmpty()) {
                                // With a folder stored the backup starts at once. Otherwise the
                                // pending flag is set before the picker launches, and the picker
                                // callback above runs the backup with the chosen folder.
                                viewModel.backupAll { path ->
                                    backupMessage = if (path != null) "Backup saved!" else "Backup failed"
                                    showBackupDialog = true
                                }
                            } else {
                                pendingBackupAfterDirectoryPick = true
                                directoryPickerLauncher.launch(null)
                            }
                        },
                        backupFiles = backupFiles,
                    )
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    Text(
                        text = "Reminders",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 0.dp, bottom = 8.dp),
                    )
                    OutlinedButton(
                        onClick = { showReminderQueue = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("View Reminder Queue")
                    }
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    // Permissions status + page link
                    Text(
                        text = "Permissions",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 0.dp, bottom = 8.dp),
                    )
                    // Below Android 13 (TIRAMISU) notifications need no runtime permission, so
                    // they count as granted there. All three checks are made while this list
                    // composes.
                    val notifGranted =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            viewModel.repository.isNotificationPermissionGranted()
                        else true
                    val batteryIgnored = viewModel.repository.isBatteryOptimizationIgnored()
                    val overlaysGranted = viewModel.repository.canDrawOverlays()
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A granted row shows a check icon in the primary colour; a missing one
                        // shows its category icon in the error colour.
                        PermissionStatusRow(
                            icon = if (notifGranted) Icons.Filled.Check else Icons.Filled.Notifications,
                            label = "Notifications",
                            granted = notifGranted,
                        )
                        PermissionStatusRow(
                            icon = if (batteryIgnored) Icons.Filled.Check else Icons.Filled.BatteryFull,
                            label = "Battery Optimization",
                            granted = batteryIgnored,
                        )
                        PermissionStatusRow(
                            icon = if (overlaysGranted) Icons.Filled.Check else Icons.Filled.Notifications,
                            label = "Draw Over Other Apps",
                            granted = overlaysGranted,
                        )
                    }
                    // onShowPermissions defaults to an empty lambda, so the button does nothing
                    // unless the caller passes a navigation action.
                    OutlinedButton(
                        onClick = onShowPermissions,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open Permissions Screen")
                    }
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    Text(
                        text = "Debug Tools",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 0.dp, bottom = 8.dp),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each debug button calls one view model test method directly, with no
                        // confirmation and no feedback shown on this screen.
                        Button(
                            onClick = { viewModel.testNormalNotification() },
                            modifier = Modifier.weight(1f),
                        ) { Text("Test Normal Notification") }
                        Button(
                            onClick = { viewModel.testRecurrence() },
                            modifier = Modifier.weight(1f),
                        ) { Text("Test Recurrence") }
                    }
                    Button(
                        onClick = { viewModel.forceNormalNotificationNow() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Force Normal Notification Now") }
                    Button(
                        onClick = { viewModel.forceNormalViaReceiverNow() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Force Normal Via Receiver Now") }
                    Button(
                        onClick = { viewModel.testImportantNotification() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Test Important Notification") }
                }
            }
        },
    )
}

// Backup and restore card, its submenu, the dialogs and the auto backup controls.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackupSection(
    viewModel: TaskViewModel,
    settings: AppSettings?,
    backupDirUri: String?,
    onChooseFolder: () -> Unit,
    showBackupDialog: Boolean,
    onShowBackupDialog: (Boolean) -> Unit,
    backupMessage: String,
    onBackupMessageChange: (String) -> Unit,
    showRestoreDialog: Boolean,
    onShowRestoreDialog: (Boolean) -> Unit,
    showManageBackupsDialog: Boolean,
    onShowManageBackupsDialog: (Boolean) -> Unit,
    backupPath: String,
    onRestoreBackup: (String) -> Unit,
    onCreateBackup: () -> Unit,
    backupFiles: List<BackupFile>
) {
    // Captured here because runBackupNow hands the context to onAutoBackupEnabled.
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
            // The picked tree goes into the local pickedDirectoryUri, which BackupSectionList
            // receives, as well as into the view model.
            pickedDirectoryUri = it.toString()
            // Update ViewModel with the selected directory
            viewModel.setBackupDirectory(it.toString())
            // The directory is stored in the view model and passed on as the backup message before
            // the backup is started, and the backup is written into the newly chosen folder.
            onBackupMessageChange(it.toString())
            
            // After setting the directory, create a backup automatically
            viewModel.backupAll(it) { backupUri ->
                if (backupUri != null) {
                    // Success and failure both open the shared dialog, which shows whatever
                    // backupMessage holds at that moment.
                    onShowBackupDialog(true)
                } else {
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
    
    // Tapping the card flips showBackupSubmenu, which gates both the folder and backup buttons and
    // the auto backup block further down. The dialogs below sit outside that check, so an open
    // dialog stays up even if the submenu collapses.
    var showBackupSubmenu by remember { mutableStateOf(false) }
    
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Backup Settings category card with dropdown
        ElevatedCard(
            modifier = Modifier.fillMaxWidth()
        ) {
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
                // Only whether a URI is stored shows here; the stored URI itself appears once the
                // submenu is open.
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
                    // takeLast(50) shows at most the last 50 characters of the stored URI; shorter
                    // URIs show in full.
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
                // Both list dialogs call refreshBackupFiles before opening, so a fresh file list
                // is requested every time they are shown.
                Button(
                    onClick = {
                        viewModel.refreshBackupFiles()
                        onShowRestoreDialog(true)
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Restore From File")
                }
                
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
            // One dialog carries every message the screen sets through onBackupMessageChange. OK
            // and outside taps both only hide it; the message stays until it is next replaced.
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
                        viewModel = viewModel,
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
                        onBackupMessageChange = onBackupMessageChange,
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
                        // Confirm passes the backup's path to deleteBackup with an empty callback
                        // and clears the pending backup, which closes this dialog straight away.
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
            Spacer(Modifier.height(8.dp))
            
            val isAutoBackupEnabled = settings?.autoBackupEnabled ?: false
            // A missing interval falls back by unit: 6 when the stored unit is hours, otherwise 7.
            // The unit itself defaults to days and auto backup to off.
            val intervalFromSettings = (settings?.autoBackupInterval
                ?: if (settings?.autoBackupIntervalUnit == "hours") 6 else 7).toString()
            val unitFromSettings = settings?.autoBackupIntervalUnit ?: "days"
            val timeOfDayFromSettings = settings?.autoBackupTimeOfDay ?: 120
            
            // Keyed by the settings values so local state follows settings changes.
            // The state holders themselves go to the handlers below.
            val autoBackupIntervalTextState = remember(intervalFromSettings) { mutableStateOf(intervalFromSettings) }
            // The var delegates read and write the same holders that are passed to the handlers,
            // so whatever is typed or picked here is exactly what onAutoBackupToggled and
            // onAutoBackupEnabled read. Because each holder is keyed on its settings value, local
            // edits are replaced whenever that stored value changes.
            var autoBackupIntervalText by autoBackupIntervalTextState
            val selectedIntervalUnitState = remember(unitFromSettings) { mutableStateOf(unitFromSettings) }
            var selectedIntervalUnit by selectedIntervalUnitState
            val selectedTimeOfDayState = remember(timeOfDayFromSettings) { mutableStateOf(timeOfDayFromSettings) }
            var selectedTimeOfDay by selectedTimeOfDayState
            // The picker and menu flags are not keyed, so they survive settings changes; like the
            // keyed holders, they reset when the submenu closes and this block leaves the
            // composition.
            var showTimePicker by remember { mutableStateOf(false) }
            var showUnitDropdown by remember { mutableStateOf(false) }
            
            // This local function takes one argument, so the five-argument calls inside resolve to
            // the file-level onAutoBackupToggled. Both branches forward the switch's new value
            // together with the current local interval, unit and time.
            fun onAutoBackupToggled(enabled: Boolean) {
                if (enabled) {
                    onAutoBackupToggled(
                        viewModel,
                        autoBackupIntervalTextState,
                        selectedIntervalUnitState,
                        selectedTimeOfDayState,
                        true
                    )
                } else {
                    onAutoBackupToggled(
                        viewModel,
                        autoBackupIntervalTextState,
                        selectedIntervalUnitState,
                        selectedTimeOfDayState,
                        false
                    )
                }
            }
            
            // "Run Backup" calls only onAutoBackupEnabled with the local interval text,
            // unit and time. It does not call onRunBackupAll here.
            fun runBackupNow() {
                onAutoBackupEnabled(
                    viewModel,
                    context,
                    autoBackupIntervalTextState,
                    selectedIntervalUnitState,
                    selectedTimeOfDayState
                )
            }
            
            // The message from onRunBackupAll goes to onBackupMessageChange before the dialog opens.
            // The dialog itself always shows backupMessage.
            fun backupNow() {
                // The success flag is ignored here, and a null message becomes an empty string
                // before the shared dialog opens.
                onRunBackupAll(viewModel, setFeedbackIsSuccess = {}, setFeedbackMessage = { message ->
                    onBackupMessageChange(message.orEmpty())
                    onShowBackupDialog(true)
                })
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
                // The switch shows the stored flag, not local state, so it flips only after
                // setAutoBackup has updated settings.
                Switch(
                    checked = isAutoBackupEnabled,
                    onCheckedChange = { onAutoBackupToggled(it) }
                )
            }
            
            // Auto Backup Settings (expanded when enabled)
            if (isAutoBackupEnabled) {
                Spacer(Modifier.height(8.dp))
                
                // Interval and Unit selector - side by side
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Interval edits stay local until the switch is toggled or Run Backup is
                    // pressed. Both read this text, and empty or out-of-range text falls back to 6
                    // for hours or 7 for days.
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
                            // Any unit other than hours shows as Days, matching the days default
                            // used above.
                            Text(if (selectedIntervalUnit == "hours") "Hours" else "Days")
                        }
                        DropdownMenu(
                            expanded = showUnitDropdown,
                            onDismissRequest = { showUnitDropdown = false }
                        ) {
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
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The time of day is offered only in days mode and is shown through
                        // formatTimeOfDay. A changed time stays local until the switch or Run
                        // Backup saves it.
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
                    // Confirm updates only the local time. It reaches settings on the next
                    // onAutoBackupToggled or onAutoBackupEnabled call, or is lost if settings
                    // change first.
                    TimePickerDialog(
                        initialMinutes = selectedTimeOfDay,
                        title = "Select backup time",
                        is24Hour = settings?.use24HourFormat ?: true,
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

// State accessors for the backup section and the handlers for picking a backup
// location, toggling auto backup and running a backup of all files.
private fun currentBackupFile(state: MutableState<BackupFile?>): BackupFile? = state.value

private fun setCurrentBackupFile(state: MutableState<BackupFile?>, value: BackupFile?) {
    state.value = value
}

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

/**
 * Moves the backup held in selectedBackupFileForMove into the picked tree, after persisting read
 * and write access to it. The move result becomes the feedback message, and the file list is
 * refreshed inside the move callback. A null uri or an empty selection skips the move, and the
 * selection is cleared on every path, so the next pick starts with none.
 */
internal fun onBackupLocationPicked(
    context: Context,
    viewModel: TaskViewModel,
    selectedBackupFileForMove: MutableState<BackupFile?>,
    setFeedbackMessage: (String?) -> Unit,
    setFeedbackIsSuccess: (Boolean) -> Unit,
    uri: Uri?,
) {
    val file = currentBackupFile(selectedBackupFileForMove)
    if (uri != null && file != null) {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )

        viewModel.moveBackup(file.path, uri.toString()) { ok ->
            setFeedbackMessage(if (ok) "Backup moved" else "Move failed")
            setFeedbackIsSuccess(true)
            viewModel.refreshBackupFiles()
        }
    }
    setCurrentBackupFile(selectedBackupFileForMove, null)
}

/**
 * Saves the auto backup state from the local field holders, with enabled taken from the switch.
 * Empty or unparsable interval text becomes 6 for hours and 7 for any other unit. Example: empty
 * text with unit hours saves enabled, 6, "hours" and the current local time.
 */
private fun onAutoBackupToggled(
    viewModel: TaskViewModel,
    autoBackupIntervalText: MutableState<String>,
    autoBackupUnitText: MutableState<String>,
    autoBackupTimeOfDay: MutableState<Int>,
    enabled: Boolean,
) {
    val interval = autoBackupIntervalText(autoBackupIntervalText).toIntOrNull()
        ?: if (autoBackupUnitText(autoBackupUnitText) == "hours") 6 else 7
    viewModel.setAutoBackup(
        enabled = enabled,
        interval = interval,
        intervalUnit = autoBackupUnitText(autoBackupUnitText),
        timeOfDay = autoBackupTimeOfDay(autoBackupTimeOfDay),
    )
}

/**
 * Performs the same save as onAutoBackupToggled with enabled forced to true, then shows a short
 * toast built from the same local values. Example: text "3" with unit days gives "Auto backup set
 * for every 3 days at " followed by formatTimeOfDay of the local time; in hours mode the time is
 * left out.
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
        intervalUnit = autoBackupUnitText(autoBackupUnitText),
        timeOfDay = autoBackupTimeOfDay(autoBackupTimeOfDay),
    )
    // The toast recomputes the interval with the same defaults as above, so its number matches
    // what was passed to setAutoBackup.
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

/**
 * Runs a full backup through the view model without a folder argument and reports "Auto backup ran
 * now" when the callback path is non-null and "Auto backup run failed" when it is null.
 */
private fun onRunBackupAll(
    viewModel: TaskViewModel,
    setFeedbackMessage: (String?) -> Unit,
    setFeedbackIsSuccess: (Boolean) -> Unit,
) {
    viewModel.backupAll { path ->
        val message = if (path != null) "Auto backup ran now" else "Auto backup run failed"
        setFeedbackMessage(message)
        setFeedbackIsSuccess(true)
    }
}

// State accessors for the timeline editor's remembered state holders.
private fun blockList(state: MutableState<List<VibrationTimelineEditorViewBlock>>): List<VibrationTimelineEditorViewBlock> = state.value

private fun setBlockList(state: MutableState<List<VibrationTimelineEditorViewBlock>>, value: List<VibrationTimelineEditorViewBlock>) {
    state.value = value
}

private fun selectedIndexValue(state: MutableIntState): Int = state.intValue

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isTestingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setIntervalValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Edits one vibration cycle as blocks laid over a time axis. The blocks and cycle length live in
 * local state seeded from settings, and nothing is written until Save and Test calls saveTimeline.
 * Stop/Reset closes the editor without saving, and leaving drops the edits with the remembered
 * state.
 */
@Composable
private fun VibrationTimelineEditorView(
    settings: AppSettings?,
    onStop: () -> Unit,
    onSave: (Int, Int, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The vibrator is fetched once per entry into the composition: VibratorManager's default
    // vibrator on Android 12 (S) and later, the deprecated VIBRATOR_SERVICE before that.
    val vibrator = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }
    // isTesting tracks whether togglePreview has started a looping preview and drives the test
    // button's label and colour.
    val isTesting = remember { mutableStateOf(false) }
    // Keyed on Unit, the effect is set up once when the editor enters the composition and disposed
    // when it leaves; VibratorDisposableEffect provides that disposal result for this vibrator.
    DisposableEffect(Unit) {
        VibratorDisposableEffect(vibrator)
    }

    // The stored interval is clamped to the slider range of 100 to 2000 ms before it seeds state.
    // Example: a stored 50 starts the editor at 100 and a stored 2500 at 2000.
    val normalizedInterval = (settings?.importantVibrationIntervalMs ?: 250).coerceIn(100, 2000)
    val patternValue = settings?.vibrationPattern ?: ""
    // Both holders are keyed on the stored values, so a save that changes settings reseeds them
    // from the new interval and pattern.
    val interval = remember(normalizedInterval) {
        mutableIntStateOf(normalizedInterval)
    }
    // parsePattern always returns at least one block, falling back to a single 0.0–0.25 block for
    // an empty or unusable pattern.
    val blocks = remember(patternValue) {
        mutableStateOf<List<VibrationTimelineEditorViewBlock>>(parsePattern(patternValue))
    }
    // selectedIndex starts on the first block and is clamped after each delete so it stays inside
    // the list.
    val selectedIndex = remember { mutableIntStateOf(0) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Vibration Pattern Editor", style = MaterialTheme.typography.titleMedium)
        Text(
            text = "Tap a block to select. Drag block to move. Drag handles to resize.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The cycle shown is the local slider value; settings still hold the old one until saved.
        Text("Cycle length: ${interval.intValue}ms", style = MaterialTheme.typography.bodyMedium)
        // Rounding and clamping keep the cycle a whole number of ms within 100..2000. Blocks are
        // stored as fractions, so changing the cycle stretches every block in time without moving
        // it on screen.
        Slider(
            value = interval.intValue.toFloat(),
            onValueChange = { setIntervalValue(interval, it.roundToInt().coerceIn(100, 2000)) },
            valueRange = 100f..2000f,
        )

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium),
        ) {
            // widthPx is the box width in pixels and turns drag distances into fractions; the
            // floor of 1 avoids dividing by zero while the box has no width.
            val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val intervalSeconds = interval.intValue / 1000f
            // Up to one second the axis gets 4 steps; longer cycles get one step per started
            // second, at most 12. The loop runs 0..tickCount, so there is one more label than
            // steps. Example: 2500 ms gives 3 steps and labels 0.0s, 0.8s, 1.7s and 2.5s.
            val tickCount = if (intervalSeconds <= 1f) 4 else ceil(intervalSeconds).toInt().coerceAtMost(12)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                for (i in 0..tickCount) {
                    val seconds = i.toFloat() / tickCount * intervalSeconds
                    Text(
                        text = "%.1fs".format(seconds),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Each block is drawn with a handle on each edge. Its position uses maxWidth in dp and
            // its size uses fillMaxWidth of the parent, so both scale with the block's start and
            // width fractions; blocks narrower than 0.03 are drawn at 0.03.
            blockList(blocks).forEachIndexed { index, block ->
                val isSelected = index == selectedIndexValue(selectedIndex)
                val left = maxWidth * block.start
                val widthFraction = (block.end - block.start).coerceAtLeast(0.03f)
                Box(
                    modifier = Modifier
                        .offset(x = left, y = 40.dp)
                        .fillMaxWidth(widthFraction)
                        .height(92.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.secondaryContainer,
                        )
                        .border(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            shape = MaterialTheme.shapes.small,
                        )
                        .clickable { setSelectedIndex(selectedIndex, index) }
                        .pointerInput(index) {
                            // accumulated is reset after every event, so each drag step moves the
                            // block by that step's own distance. The start is clamped to 0..0.97
                            // and the width kept, but the end is capped at 1, so dragging toward
                            // the right edge shrinks the block. Example: in a 300 px box a block
                            // at 0.2–0.4 dragged 30 px becomes 0.3–0.5.
                            var accumulated = 0f
                            detectDragGestures(
                                onDragStart = { setSelectedIndex(selectedIndex, index) },
                            ) { change, dragAmount ->
                                accumulated += dragAmount.x
                                val newStart = (blockList(blocks)[index].start + accumulated / widthPx).coerceIn(0f, 0.97f)
                                accumulated = 0f
                                val next = blockList(blocks).toMutableList()
                                val existing = next[index]
                                val width = (existing.end - existing.start).coerceAtLeast(0.03f)
                                next[index] = existing.copy(start = newStart, end = (newStart + width).coerceAtMost(1f))
                                // normalized re-sorts by start and re-clamps the whole list on
                                // every drag step, so the stored blocks keep its rules while
                                // dragging.
                                setBlockList(blocks, normalized(next))
                                // The change is consumed so other gesture handlers do not act on
                                // the same pointer movement.
                                change.consume()
                            }
                        },
                )

                // Handle at the block's start edge
                Box(
                    modifier = Modifier
                        .offset(x = left - 8.dp, y = 30.dp)
                        .size(16.dp, 78.dp)
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
                        )
                        .border(1.dp, MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.shapes.extraSmall)
                        .pointerInput(index) { dragBlockStart(widthPx, index, blocks, selectedIndex) },
                )

                // Handle at the block's end edge
                Box(
                    modifier = Modifier
                        .offset(x = maxWidth * block.end - 8.dp, y = 30.dp)
                        .size(16.dp, 78.dp)
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
                        )
                        .border(1.dp, MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.shapes.extraSmall)
                        .pointerInput(index) { dragBlockEnd(widthPx, index, blocks, selectedIndex) },
                )
            }
        }

        // The preview sums each block's width times the cycle, truncated to whole ms, and gives
        // the rest as pause, floored at 0. Overlapping blocks each count in full. Example: two
        // 0.25 blocks in a 1000 ms cycle show 500 vibrate and 500 pause.
        var activeMs = 0
        blockList(blocks).forEach { activeMs += (((it.end - it.start) * interval.intValue).toInt().coerceAtLeast(0)) }
        val pauseMs = (interval.intValue - activeMs).coerceAtLeast(0)
        Text(
            text = "Preview: $activeMs ms vibrate total, $pauseMs ms pause total",
            style = MaterialTheme.typography.bodySmall,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A new block always starts at 0.05–0.15, and normalized sorts it into place by start.
            OutlinedButton(
                onClick = {
                    val next = blockList(blocks) + VibrationTimelineEditorViewBlock(start = 0.05f, end = 0.15f)
                    setBlockList(blocks, normalized(next))
                    setSelectedIndex(selectedIndex, blockList(blocks).lastIndex)
                },
                modifier = Modifier.weight(1f),
            ) { Text("Add Block") }
            // Delete is refused while only one block remains, so the list never empties; the
            // selection is then clamped to the new last index.
            OutlinedButton(
                onClick = {
                    if (blockList(blocks).size <= 1) return@OutlinedButton
                    val next = blockList(blocks).filterIndexed { index, _ -> index != selectedIndexValue(selectedIndex) }
                    setBlockList(blocks, normalized(next))
                    setSelectedIndex(selectedIndex, selectedIndexValue(selectedIndex).coerceAtMost(blockList(blocks).lastIndex))
                },
                modifier = Modifier.weight(1f),
            ) { Text("Delete Block") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The button's colour and label follow isTesting, which togglePreview flips only when
            // it starts or cancels a loop.
            OutlinedButton(
                onClick = { togglePreview(vibrator, isTesting, blocks, interval) },
                modifier = Modifier.weight(1f),
                colors = if (isTestingValue(isTesting)) ButtonDefaults.outlinedButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ) else ButtonDefaults.outlinedButtonColors(),
            ) {
                Text(if (isTestingValue(isTesting)) "Stop Test" else "Test Pattern")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Stop/Reset cancels any vibration and closes the editor without saving. Its
            // remembered blocks and cycle leave with it, so reopening reseeds them from settings.
            OutlinedButton(
                onClick = {
                    vibrator.cancel()
                    onStop()
                },
                modifier = Modifier.weight(1f),
            ) { Text("Stop/Reset") }
            // saveTimeline cancels any preview, saves the cycle, pulse and pattern through onSave,
            // and then closes the editor through onStop.
            Button(
                onClick = { saveTimeline(vibrator, onSave, onStop, blocks, interval) },
                modifier = Modifier.weight(1f),
            ) { Text("Save and Test") }
        }
    }
}

// Converts a "start-end,start-end" pattern of fractions into alternating off/on timings in ms.
internal fun parsePatternToTimings(pattern: String, durationMs: Long): LongArray? {
    // Returns null for blank text or when no segment survives, which lets the caller skip
    // vibrating.
    if (pattern.isBlank()) return null
    val events =
        pattern
            .split(",")
            .mapNotNull { seg ->
                val parts = seg.split("-")
                // A segment needs exactly one "-", two numbers, and an end above its start;
                // anything else is dropped instead of failing the whole pattern. The ends are
                // clamped to 0..1 after that check.
                if (parts.size != 2) return@mapNotNull null
                val start = parts[0].toFloatOrNull() ?: return@mapNotNull null
                val end = parts[1].toFloatOrNull() ?: return@mapNotNull null
                if (end <= start) return@mapNotNull null
                Pair(start.coerceIn(0f, 1f), end.coerceIn(0f, 1f))
            }.sortedBy { it.first }
    if (events.isEmpty()) return null

    // The list alternates off and on spans, as Android waveforms expect, and cursor is the ms
    // where the previous block ended, so every off span is measured from it.
    val timings = mutableListOf<Long>()
    var cursor = 0L
    events.forEach { (startNorm, endNorm) ->
        val startMs = (startNorm * durationMs).toLong().coerceAtLeast(cursor)
        val endMs = (endNorm * durationMs).toLong().coerceAtLeast(startMs + 20)
        // A block that starts before the cursor is pushed to start there. Example:
        // "0.1-0.4,0.3-0.5" at 1000 ms raises the second start from 300 to 400, so its gap is 20
        // and its on time 100, giving [0, 300, 20, 100, 500].
        val compensation = (startMs - cursor).coerceAtLeast(20)
        val busyMs = (endMs - startMs).coerceAtLeast(20)
        timings += compensation
        timings += busyMs
        cursor = endMs
    }
    // The trailing off span fills the cycle to its end, at least 20 ms, so when no minimum
    // applied, the repeating waveform keeps the full cycle length.
    val finalOff = (durationMs - cursor).coerceAtLeast(20)
    timings += finalOff
    // Start vibrating immediately instead of waiting for the first gap.
    timings[0] = 0L
    return timings.toLongArray()
}

/**
 * Reads a stored pattern into editor blocks: it trims each segment, drops malformed ones or those
 * whose end is not above the start, clamps both ends to 0..1 and sorts by start. Unlike
 * parsePatternToTimings it never returns an empty result. Example: " 0.5-0.75,bad,0.1-0.2" yields
 * 0.1–0.2 and 0.5–0.75, and an empty string yields one block 0.0–0.25.
 */
internal fun parsePattern(pattern: String): MutableList<VibrationTimelineEditorViewBlock> {
    val parsed =
        pattern
            .split(",")
            .mapNotNull { seg ->
                val trimmed = seg.trim()
                val split = trimmed.split("-")
                if (split.size != 2) {
                    return@mapNotNull null
                }
                val start = split[0].toFloatOrNull() ?: return@mapNotNull null
                val end = split[1].toFloatOrNull() ?: return@mapNotNull null
                if (end <= start) {
                    return@mapNotNull null
                }
                VibrationTimelineEditorViewBlock(
                    start = start.coerceIn(0f, 1f),
                    end = end.coerceIn(0f, 1f),
                )
            }.sortedBy { it.start }
            .toMutableList()
    if (parsed.isEmpty()) {
        return mutableListOf(VibrationTimelineEditorViewBlock(start = 0.0f, end = 0.25f))
    }
    return parsed
}

/**
 * Sorts by start and clamps each block on its own: the start into 0..0.95, and the end to at least
 * start plus 0.03 and at most 1. Overlaps between blocks are left as they are. Example: 0.97–0.99
 * becomes 0.95–0.99, and 0.5–0.51 becomes 0.5–0.53.
 */
internal fun normalized(blocks: List<VibrationTimelineEditorViewBlock>): MutableList<VibrationTimelineEditorViewBlock> {
    val sorted = blocks.sortedBy { it.start }
    val next = mutableListOf<VibrationTimelineEditorViewBlock>()
    sorted.forEach { raw ->
        val minGap = 0.03f
        val safeStart = raw.start.coerceIn(0f, 0.95f)
        val safeEnd = raw.end.coerceIn((safeStart + minGap).coerceAtMost(1f), 1f)
        next += VibrationTimelineEditorViewBlock(start = safeStart, end = safeEnd)
    }
    return next
}

/**
 * Writes the blocks sorted by start with three decimals under Locale.US, so the decimal mark is
 * always ".", which keeps the "," and "-" splitting in both parsers working in locales that write
 * a decimal comma. Example: a block 0.05–0.15 becomes "0.050-0.150".
 */
internal fun toPattern(blocks: List<VibrationTimelineEditorViewBlock>): String =
    blocks
        .sortedBy { it.start }
        .joinToString(",") { block ->
            String.format(Locale.US, "%.3f-%.3f", block.start, block.end)
        }

// Starts looping the edited pattern, or stops it when it is already playing.
private fun togglePreview(
    vibrator: Vibrator,
    isPlaying: MutableState<Boolean>,
    blocks: MutableState<List<VibrationTimelineEditorViewBlock>>,
    durationMs: MutableIntState,
) {
    // A playing preview is cancelled and the flag cleared. Otherwise the blocks go through
    // normalized and toPattern, the same path saving uses, so the preview plays what Save would
    // store.
    if (isPlaying.value) {
        vibrator.cancel()
        isPlaying.value = false
    } else {
        val timings = parsePatternToTimings(toPattern(normalized(blocks.value)), durationMs.intValue.toLong())
        // A normalized non-empty list always yields timings, and the editor never lets the list
        // empty; when timings are null the flag stays false.
        if (timings != null) {
            // Repeat index 0 loops the whole timings array until cancel is called. VibrationEffect
            // is used from Android 8 (O) on, with the deprecated array call before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(timings, 0)
            }
            isPlaying.value = true
        }
    }
}

// Stops the preview and hands the duration, first pulse length and pattern to the caller.
private fun saveTimeline(
    vibrator: Vibrator,
    onSave: (Int, Int, String) -> Unit,
    onDismiss: () -> Unit,
    blocks: MutableState<List<VibrationTimelineEditorViewBlock>>,
    durationMs: MutableIntState,
) {
    vibrator.cancel()
    // The list is normalized again before saving, so the stored pattern and pulse follow its
    // clamps even when no drag has run.
    val list = normalized(blocks.value)
    val pattern = toPattern(list)
    // list is sorted by start, so this picks its first block; the fallback applies only to an
    // empty list.
    val first = list.minByOrNull { it.start } ?: VibrationTimelineEditorViewBlock(start = 0.0f, end = 0.25f)
    // The first block's width times the cycle becomes the stored on time, rounded and kept between
    // 50 ms and the cycle. Example: a 1000 ms cycle with first block 0.0–0.25 gives 250, and a
    // 0.03 wide block gives 30, raised to 50. The cycle is at least 100 here, so the range is
    // never empty.
    val pulseMs =
        ((first.end - first.start) * durationMs.intValue)
            .roundToInt()
            .coerceIn(50, durationMs.intValue)
    // onSave receives the cycle ms, pulse ms and pattern string in that order, which
    // SettingsScreen passes on to updateImportantVibrationConfig; onDismiss then closes the
    // editor.
    onSave(durationMs.intValue, pulseMs, pattern)
    onDismiss()
}

/**
 * The title and description take the remaining width so the Switch stays at the end of the row.
 * The Switch is controlled: it shows checked and changes only when the caller's state changes
 * through onCheckedChange.
 */
@Composable
fun SettingToggleItem(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

/**
 * Status row for one permission. The icon has no content description because the label and the
 * Granted or Missing text already carry its meaning.
 */
@Composable
private fun PermissionStatusRow(
    icon: ImageVector,
    label: String,
    granted: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (granted) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.error
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = if (granted) "Granted" else "Missing",
            style = MaterialTheme.typography.bodySmall,
            color = if (granted) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
        )
    }
}

@Composable
private fun ReminderQueueView(
    reminders: List<TaskReminder>,
    recurringTasks: List<Task>,
    allTasks: List<Task>,
    use24HourFormat: Boolean,
    modifier: Modifier = Modifier
) {
    // The current time is one of the remember keys, so the queue is recomputed on every
    // recomposition, which also drops reminders whose time has passed since the last one.
    val currentTimeMillis = System.currentTimeMillis()
    val queue = remember(reminders, recurringTasks, allTasks, currentTimeMillis) {
        buildReminderQueue(
            reminders = reminders,
            recurringTasks = recurringTasks,
            allTasks = allTasks,
            nowMillis = currentTimeMillis
        )
    }

    if (queue.isEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No upcoming reminders",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        // The formatter is rebuilt only when the clock setting changes; HH gives a 24-hour clock,
        // and h with a gives a 12-hour clock with an AM/PM marker.
        val formatter = remember(use24HourFormat) {
            DateTimeFormatter.ofPattern(
                if (use24HourFormat) "dd MMM yyyy @ HH:mm" else "dd MMM yyyy @ h:mm a"
            )
        }
        LazyColumn(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each key carries the one_ or rec_ prefix added in buildReminderQueue, so a one-off
            // entry and a recurring entry never share a key.
            items(queue.size, key = { idx -> queue[idx].key }) { idx ->
                ReminderQueueItem(
                    entry = queue[idx],
                    formatter = formatter
                )
            }
        }
    }
}

// One row of the reminder queue: the title and time of a one-off reminder or of a recurring
// task's next occurrence, with what kind of reminder it is.
@Composable
private fun ReminderQueueItem(
    entry: ReminderQueueEntry,
    formatter: DateTimeFormatter
) {
    // The time is shown in the device's default zone through the caller's formatter, in the error
    // colour when the entry is late. The last line joins kind, importance and lateness with " · ".
    // Example: an important late one-off reads "One-time · Important · Late".
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = entry.title,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = java.time.Instant.ofEpochMilli(entry.timeMillis)
                    .atZone(java.time.ZoneId.systemDefault())
                    .format(formatter),
                style = MaterialTheme.typography.bodyMedium,
                color = if (entry.isLate) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = listOfNotNull(
                    if (entry.isRecurring) "Recurring" else "One-time",
                    if (entry.isImportant) "Important" else null,
                    if (entry.isLate) "Late" else null
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// An upcoming reminder as the queue lists it; timeMillis is when it fires.
private data class ReminderQueueEntry(
    val key: String,
    val taskId: String,
    val title: String,
    val timeMillis: Long,
    val isRecurring: Boolean,
    val isImportant: Boolean,
    val isLate: Boolean
)

/**
 * Collects one-off reminders still in the future for known tasks, adds the next time of each
 * recurring task with reminders on that has no pending one-off, and sorts everything by time.
 * sortedBy is stable, so on equal times the one-off entries stay ahead of recurring ones.
 */
private fun buildReminderQueue(
    reminders: List<TaskReminder>,
    recurringTasks: List<Task>,
    allTasks: List<Task>,
    nowMillis: Long
): List<ReminderQueueEntry> {
    /**
     * Recurring tasks are appended after allTasks, so when both lists hold the same uuid,
     * associateBy keeps the recurring copy.
     */
    val taskById = (allTasks + recurringTasks).associateBy { it.uuid }

    /**
     * Reminders at or before nowMillis, and reminders whose task is in neither list, are dropped;
     * blank titles fall back to "Reminder".
     */
    val oneTime = reminders
        .asSequence()
        .filter { it.notificationTime > nowMillis }
        .filter { taskById.containsKey(it.taskId) }
        .map { reminder ->
            val task = taskById[reminder.taskId]
            val title = task?.title?.takeIf { it.isNotBlank() } ?: "Reminder"
            // Lateness compares the reminder with the task's due date, or with its reminder time
            // when there is no due date. Example: a task due at 10:00 with a reminder at 10:30 is
            // late; with neither value set, the reminder is never late.
            val deadline = task?.dueDate ?: task?.reminderTime
            val isLate = deadline != null && reminder.notificationTime > deadline
            ReminderQueueEntry(
                key = "one_${reminder.uuid}",
                taskId = reminder.taskId,
                title = title,
                timeMillis = reminder.notificationTime,
                isRecurring = false,
                isImportant = reminder.isImportant,
                isLate = isLate
            )
        }
        .toList()

    /**
     * Only repeating tasks are collected here, so a repeating task with a pending one-off reminder
     * is listed once, as that reminder, while non-repeating tasks suppress nothing.
     */
    val oneTimeTaskIds = oneTime
        .asSequence()
        .mapNotNull { entry -> taskById[entry.taskId]?.takeIf { it.isRepeating }?.uuid }
        .toHashSet()

    // Repeating tasks that already have a pending one-time reminder are not listed again
    val recurring = recurringTasks
        .asSequence()
        .filter { it.remindersEnabled && it.reminderTime != null }
        .filter { it.uuid !in oneTimeTaskIds }
        .associateBy { it.uuid }
        .values
        .map { task ->
            val next = calculateNextRecurringTime(task, nowMillis)
            // The time comes from calculateNextRecurringTime for the current moment. Recurring
            // entries are never marked late, and associateBy above keeps one entry per uuid.
            ReminderQueueEntry(
                key = "rec_${task.uuid}",
                taskId = task.uuid,
                title = task.title.takeIf { it.isNotBlank() } ?: "Recurring reminder",
                timeMillis = next,
                isRecurring = true,
                isImportant = task.isImportantReminder,
                isLate = false
            )
        }

    /**
     * Future one-offs and the recurring next times are merged into one list ordered from the
     * earliest time.
     */
    return (oneTime + recurring).sortedBy { it.timeMillis }
}
