package com.jalnodor.anchor.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Top-bar back button that calls onBack directly.
 */
internal class EditScreenKtEditReminderScreen1Lambda1(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = `ComposableSingletons$EditScreenKt`.`lambda-12`
        )
    }
}
