/*
 * Hosts the app's single activity. It builds the task repository from the database DAOs, hands it
 * to a TaskViewModel through a factory, and renders the themed main screen. MainScreen keeps three
 * permission flags in Compose state, re-reads them from the repository, and passes them to
 * PermissionRequestDialog. The dialog's buttons either launch the runtime notification request or
 * open system settings screens. Dialog visibility is one shared MutableState: checkPermissions
 * sets it after settings load and on each resume, and the dialog's Skip/Done button clears it.
 */
package com.jalnodor.anchor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.ui.TaskManagementApp
import com.jalnodor.anchor.ui.theme.TaskManagementAppTheme
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library expects to be installed before super.onCreate, so this call
        // stays first.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            // The repository is created once and kept across recompositions
            val repository = remember {
                val database = AppDatabase.getDatabase(applicationContext)
                TaskRepository(
                    database.taskGroupDao(),
                    database.taskDao(),
                    database.taskCategoryDao(),
                    database.taskReminderDao(),
                    database.notificationSettingsDao(),
                    database.appSettingsDao(),
                    applicationContext
                )
            }

            // The factory ignores modelClass and always builds a TaskViewModel, so the unchecked
            // cast holds only when a TaskViewModel is requested, as on the next line.
            val viewModelFactory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return TaskViewModel(repository) as T
                }
            }
            // viewModel() caches the instance in the activity's ViewModelStore. The factory
            // therefore runs only on first creation, and recompositions and configuration changes
            // reuse that instance.
            val viewModel: TaskViewModel = viewModel(factory = viewModelFactory)

            TaskManagementAppTheme {
                MainScreen(
                    viewModel = viewModel,
                    repository = repository,
                    context = this@MainActivity
                )
            }
        }
    }
}

/**
 * The app's root: TaskManagementApp plus the permission flow. Permissions are checked once settings
 * have loaded and again on every resume; the dialog shows while one is missing, and the Settings
 * screen's "Open Permissions Screen" opens it too.
 */
@Composable
fun MainScreen(
    viewModel: TaskViewModel,
    repository: TaskRepository,
    context: Context
) {
    // This is kept as a State rather than a plain value, so checkPermissions reads the current
    // value even when a resume event calls it later.
    val settingsLoaded = viewModel.settingsLoaded.collectAsState()
    val showPermissionsDialog = remember { mutableStateOf(false) }
    // The initial flags are read once, in the first composition. After that they change only
    // through refreshPermissions or the notification launcher's callback.
    var isNotificationGranted by remember { mutableStateOf(repository.isNotificationPermissionGranted()) }
    var isBatteryIgnored by remember { mutableStateOf(repository.isBatteryOptimizationIgnored()) }
    var isOverlayGranted by remember { mutableStateOf(repository.canDrawOverlays()) }
    // Once the request was refused, the system no longer shows it: the button opens the settings.
    var notificationRequestRefused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Writes all three flags, then reports whether every permission is granted. For example,
    // notification true, battery false and overlay true gives false, which opens the dialog.
    val refreshPermissions: () -> Boolean = {
        isNotificationGranted = repository.isNotificationPermissionGranted()
        isBatteryIgnored = repository.isBatteryOptimizationIgnored()
        isOverlayGranted = repository.canDrawOverlays()
        isNotificationGranted && isBatteryIgnored && isOverlayGranted
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        isNotificationGranted = granted
        // A later grant resets this to false, so the button goes back to the normal request path.
        notificationRequestRefused = !granted
    }

    // Keyed on the loaded flag, so it runs again when settings finish loading. Its first run,
    // while the flag is still false, changes nothing.
    LaunchedEffect(settingsLoaded.value) {
        checkPermissions(refreshPermissions, settingsLoaded, showPermissionsDialog)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also fires on return from the settings screens this dialog opens, so the flags
        // pick up changes the user made there.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // checkPermissions suspends, so it is run in the composition's coroutine scope.
                scope.launch { checkPermissions(refreshPermissions, settingsLoaded, showPermissionsDialog) }
            }
        }
        // If the lifecycle is already resumed, adding the observer replays the events up to
        // ON_RESUME, which triggers a check right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returning this as the effect result removes the observer when the effect leaves
        // composition or the owner key changes.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // A manual open refreshes the flags first and shows the dialog even when everything is
    // granted, unlike the automatic check.
    TaskManagementApp(
        viewModel = viewModel,
        onShowPermissions = {
            refreshPermissions()
            showPermissionsDialog.value = true
        }
    )

    if (showPermissionsDialog.value) {
        PermissionRequestDialog(
            show = true,
            isNotificationGranted = isNotificationGranted,
            shouldOpenOverlaySettings = false,
            isBatteryIgnored = isBatteryIgnored,
            isOverlayGranted = isOverlayGranted,
            shouldOpenNotificationSettings = notificationRequestRefused,
            onRequestNotification = {
                if (notificationRequestRefused) {
                    // After a refusal, this opens the app's notification settings page instead of
                    // asking the system again.
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    )
                } else {
                    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            },
            onDisableBattery = { repository.openBatterySettings() },
            onRequestOverlay = {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                )
            },
            onSkip = { showPermissionsDialog.value = false }
        )
    }
}

/**
 * A stateless dialog driven only by its flags and callbacks. Each row shows a check icon and a
 * done label once its flag is true. The battery and overlay rows are disabled then, but the
 * notification row stays clickable.
 */
@Composable
fun PermissionRequestDialog(
    show: Boolean,
    isNotificationGranted: Boolean,
    shouldOpenOverlaySettings: Boolean,
    isBatteryIgnored: Boolean,
    shouldOpenAppSettings: Boolean = false,
    isOverlayGranted: Boolean = true,
    shouldOpenNotificationSettings: Boolean,
    onRequestNotification: () -> Unit,
    onDisableBattery: () -> Unit,
    onRequestOverlay: () -> Unit = {},
    onSkip: () -> Unit
) {
    // The confirm slot is empty, so the dismiss button, a tap outside and back all lead to onSkip.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onSkip,
        confirmButton = {},
        dismissButton = {
            Button(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
                // The label reads Done only when all three permissions are granted; otherwise it
                // reads Skip.
                Text(if (isNotificationGranted && isBatteryIgnored && isOverlayGranted) "Done" else "Skip")
            }
        },
        title = {
            Text("Permissions")
        },
        text = {
            Column {
                Button(
                    onRequestNotification,
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    if (isNotificationGranted) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    } else {
                        Icon(Icons.Default.Notifications, contentDescription = null)
                    }
                    Spacer(Modifier.width(8.dp))
                    // A granted permission takes precedence over the settings hint, so a later
                    // grant always shows the enabled label.
                    Text(
                        if (isNotificationGranted) {
                            "Notifications Enabled"
                        } else if (shouldOpenNotificationSettings) {
                            "Open Notification Settings"
                        } else {
                            "Enable Notifications"
                        },
                    )
                }

                Button(
                    onClick = onDisableBattery,
                    enabled = !isBatteryIgnored,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    if (isBatteryIgnored) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    } else {
                        Icon(Icons.Default.BatteryFull, contentDescription = null)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (isBatteryIgnored) {
                            "Battery Optimization Disabled"
                        } else {
                            "Disable Battery Optimization"
                        },
                    )
                }

                Button(
                    onClick = onRequestOverlay,
                    enabled = !isOverlayGranted,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    if (isOverlayGranted) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    } else {
                        Icon(Icons.Default.Settings, contentDescription = null)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (isOverlayGranted) {
                            "Display Over Apps Enabled"
                        } else {
                            "Enable Display Over Apps"
                        },
                    )
                }
            }
        },
    )
}
