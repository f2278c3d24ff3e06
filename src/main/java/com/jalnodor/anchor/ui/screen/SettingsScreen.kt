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

// Settings page: app preferences, quick reminders, important reminder options, backups,
// permissions and debug tools. Shows the vibration timeline editor or the reminder queue
// in place of the list while one of them is open.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: TaskViewModel, onShowPermissions: () -> Unit = {}) {
    val settings by viewModel.settings.collectAsState()
    val reminders by viewModel.allReminders.collectAsState()
    val recurringTasks by viewModel.recurringTasks.collectAsState()
    val tasks by viewModel.tasks.collectAsState()
    val backupFiles by viewModel.backupFiles

    val context = LocalContext.current
    var showReminderQueue by remember { mutableStateOf(false) }
    var showBackupDialog by remember { mutableStateOf(false) }
    var backupMessage by remember { mutableStateOf("") }
    var showRestoreDialog by remember { mutableStateOf(false) }
    var showManageBackupsDialog by remember { mutableStateOf(false) }
    var restorePath by remember { mutableStateOf("") }
    var pendingBackupAfterDirectoryPick by remember { mutableStateOf(false) }
    var showVibrationTimelineEditor by remember { mutableStateOf(false) }
    // On a picked folder the URI is stored, and any backup that was waiting on the pick is then
    // run. A cancelled pick only reports something when a backup was waiting; a cancelled "choose
    // directory" changes nothing.
    val directoryPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // Taking a persistable grant lets the folder stay usable after the app restarts. If
            // the grant throws, the error is swallowed and the URI is still saved below.
            try {
                val takeFlags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                context.contentResolver.takePersistableUriPermission(uri, takeFlags)
            } catch (_: Throwable) { /* ignore */ }
            viewModel.updateBackupDirectoryUri(uri.toString())
            // The flag is read and cleared before the backup starts, so a later plain folder
            // change never repeats a backup.
            val shouldRunBackup = pendingBackupAfterDirectoryPick
            pendingBackupAfterDirectoryPick = false
            if (shouldRunBackup) {
                // A null path means the backup failed. Either outcome opens the dialog with a
                // message.
                viewModel.backupAll { path ->
                    backupMessage = if (path != null) "Backup saved!" else "Backup failed"
                    showBackupDialog = true
                }
            }
        } else if (pendingBackupAfterDirectoryPick) {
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
                        // An empty button takes up the same slot as the back arrow, so the title
                        // stays in one place whether or not the arrow is shown.
                        IconButton(onClick = {}) {}
                    }
                },
            )
        },
        content = { padding ->
              if (showVibrationTimelineEditor) {
                VibrationTimelineEditorView(
                    settings = settings,
                    onClose = { showVibrationTimelineEditor = false },
                    onUpdate = { intervalMs, durationMs, patternType ->
                        viewModel.updateImportantVibrationConfig(intervalMs, durationMs, patternType)
                    },
                    modifier = Modifier.fillMaxWidth().padding(padding).padding(16.dp),
                )
            } else if (showReminderQueue) {
                ReminderQueueView(
                    reminders,
                    recurringTasks,
                    tasks,
                    use24HourFormat = settings?.use24HourFormat ?: true,
                    modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                )
            } else {
                // The list is only composed when neither the editor nor the queue is open.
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
                    SettingToggleItem(
                        title = "Pause Notifications",
                        subtitle = "Temporarily stop all task reminders",
                        checked = settings?.notificationsPaused == true,
                        onCheckedChange = { viewModel.updateNotificationsPaused(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingToggleItem(
                        title = "Start Day at 3 AM",
                        subtitle = "Consider the new day to start at 3 AM instead of midnight",
                        checked = settings?.startDayAtThreeAm == true,
                        onCheckedChange = { viewModel.updateStartDayAtThreeAm(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingToggleItem(
                        title = "Use 24h Format",
                        subtitle =
                            "Use 24-hour clock instead of AM/PM in time pickers",
                        checked = settings?.use24HourFormat ?: true,
                        onCheckedChange = { viewModel.updateUse24HourFormat(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingToggleItem(
                        title = "Open Recurring tab on app launch",
                        subtitle = "Start app on the Recurring reminders view",
                        checked = settings?.openRecurringOnLaunch == true,
                        onCheckedChange = { viewModel.updateOpenRecurringOnLaunch(it) },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text(
                        "App Theme",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Remembered inside this branch, so the menu is collapsed again after
                    // returning from the queue or editor.
                    var themeExpanded by remember { mutableStateOf(false) }
                    val themeOptions = listOf("Light", "Dark", "System")
                    // Stored values are lower case. Any value other than "light" or "dark",
                    // including null settings, is shown as System.
                    val currentTheme = settings?.themeMode ?: "system"
                    val themeLabel =
                        when (currentTheme) {
                            "light" -> "Light"
                            "dark" -> "Dark"
                            else -> "System"
                        }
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
                    // Empty while settings are null, so no chips are drawn until they load.
                    val quickIntervals = settings?.quickReminderIntervals ?: emptyList()
                    // Being remembered inside this branch, a half-typed value is dropped whenever
                    // the editor or queue replaces the list.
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
                                        // Adding keeps the list free of duplicates and in
                                        // ascending order. For example, [5, 15] plus 10 gives [5,
                                        // 10, 15], and adding 15 again leaves it unchanged. The
                                        // input is cleared only when something was actually sent.
                                        val next = (quickIntervals + mins).distinct().sorted()
                                        viewModel.updateQuickReminderIntervals(next)
                                        quickInput = ""
                                    }
                                },
                                modifier = Modifier.align(Alignment.CenterVertically),
                            ) { Text("Add") }
                        }
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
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
                    // Both values default to 250 while settings are null. The gap is the interval
                    // minus the "on" time, with a floor of 50. For example, 600 and 200 give 400ms
                    // off, while 250 and 250 give 0, which is shown as 50ms off. So the text can
                    // show a gap that is longer than the stored values imply.
                    val currentInterval = settings?.importantVibrationIntervalMs ?: 250
                    val currentDuration = settings?.importantVibrationDurationMs ?: 250
                    val currentGap = (currentInterval - currentDuration).coerceAtLeast(50)
                    Text(
                        text = "Current: ${currentDuration}ms on / ${currentGap}ms off",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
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
                    // Defaults to 30 seconds while settings are null.
                    val alarmDuration = settings?.alarmDuration ?: 30
                    // A stored value that is not one of the options, such as 25, is still labelled
                    // "25s". It just cannot be picked again from the menu.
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
                    val snoozeOptions = listOf(1, 3, 5, 10, 15, 20, 30, 45, 60)
                    // Defaults to 10 minutes. The label is built from the value itself, so any
                    // stored number shows even if it is not in the options list.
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
                    // Passed down so the backup section can show the current folder. A null value
                    // means none has been chosen.
                    val backupDir = settings?.backupDirectoryUri
                    BackupSection(
                        model = viewModel,
                        settings = settings,
                        backupDirectory = backupDir,
                        onChooseDirectory = {
                            directoryPickerLauncher.launch(null)
                        },
                        showBackupDialog = showBackupDialog,
                        onShowBackupDialogChange = { showBackupDialog = it },
                        backupMessage = backupMessage,
                        onBackupMessageChange = { backupMessage = it },
                        showRestoreDialog = showRestoreDialog,
                        onShowRestoreDialogChange = { showRestoreDialog = it },
                        showManageBackups = showManageBackupsDialog,
                        onShowManageBackupsChange = { showManageBackupsDialog = it },
                        restorePath = restorePath,
                        onRestorePathChange = { restorePath = it },
                        onBackupAll = {
                            if (!settings?.backupDirectoryUri.isNullOrEmpty()) {
                                viewModel.backupAll { path ->
                                    backupMessage = if (path != null) "Backup saved!" else "Backup failed"
                                    showBackupDialog = true
                                }
                            } else {
                                // The flag has to be set before launching, because the picker
                                // result callback is what reads it and starts the backup.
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
                    // The notification runtime permission only exists from API 33. Below that it
                    // is treated as granted.
                    val notifGranted =
                        if (Build.VERSION.SDK_INT >= 33)
                            viewModel.repository.isNotificationPermissionGranted()
                        else true
                    // These are plain calls made during composition, not collected state. They are
                    // re-read whenever this list recomposes.
                    val batteryIgnored = viewModel.repository.isBatteryOptimizationIgnored()
                    val overlaysGranted = viewModel.repository.canDrawOverlays()
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
