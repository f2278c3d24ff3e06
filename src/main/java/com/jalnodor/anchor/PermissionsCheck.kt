/*
 * Sets the permissions dialog's visibility from a fresh check, and does nothing until settings
 * have loaded. A missing permission opens the dialog, and all permissions granted closes it.
 */
package com.jalnodor.anchor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Coroutine used when checking permissions

suspend fun checkPermissions(
    refreshPermissions: () -> Boolean,
    settingsLoaded: State<Boolean>,
    showPermissionsDialog: MutableState<Boolean>
) {
    if (settingsLoaded.value) {
        val hasPermissions = refreshPermissions()
        showPermissionsDialog.value = !hasPermissions
    }
}
