package com.jalnodor.anchor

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dialog listing the permissions the app asks for. Each row shows a check icon once its permission
 * is granted. The caller owns all state and actions. Show, shouldOpenOverlaySettings and
 * shouldOpenAppSettings are never read here, so visibility is decided by whether the caller
 * composes this at all.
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
    // Dismissing by tapping outside or pressing back runs onSkip, the same as the bottom button.
    // There is no confirm action, so every exit from the dialog goes through onSkip.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onSkip,
        confirmButton = {},
        dismissButton = {
            Button(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
                // The label reads "Done" only when notifications, battery exemption and overlay
                // are all granted. Onboarding can still be left early, because the button is never
                // disabled.
                Text(if (isNotificationGranted && isBatteryIgnored && isOverlayGranted) "Done" else "Skip")
            }
        },
        title = {
            Text("Permissions")
        },
        text = {
            Column {
                // Unlike the battery and overlay buttons, this one stays enabled after the grant,
                // so onRequestNotification can fire while the permission is already held.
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
                    // The settings wording is for when the in-app request can no longer show, and
                    // it is only used while the permission is not yet granted.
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

                // Disabled once the exemption is held, so onDisableBattery only fires while
                // optimization still applies.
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

                // With the default isOverlayGranted = true, this button starts disabled and the
                // no-op onRequestOverlay is never reached.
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
