package com.jalnodor.anchor.ui.screen

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPastReminderSnackbar(
    snackbarHostState: SnackbarHostState
) {
    // Same text as the inline warning in the date dialog.
    snackbarHostState.showSnackbar("Reminder for non-recurring tasks cannot be in the past")
}
