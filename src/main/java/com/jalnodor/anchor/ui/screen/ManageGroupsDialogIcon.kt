/*
 * Holds a composable lambda that draws the Material edit icon, with a label for screen readers.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ManageGroupsDialogIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "Manage groups")
}
