/*
 * Picks light or dark Material 3 colors from the stored theme mode and hands the content to
 * MaterialTheme with them.
 */
package com.jalnodor.anchor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material 3 theme. themeMode is the stored setting: "light", "dark" or "system".
 */
@Composable
fun TaskManagementAppTheme(
    themeMode: String = "system",
    content: @Composable () -> Unit
) {
    // Any value other than "light" or "dark" follows the device's dark setting, and that includes
    // "system" and any unknown string.
    val darkTheme = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
