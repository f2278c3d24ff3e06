package com.jalnodor.anchor.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Icon for the reorder toggle; its content description follows the current mode.
 */
private class ReorderIcon(
    private val reorderMode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Only the content description changes with the mode; the SwapVert image stays the same in
        // both states.
        Icon(
            imageVector = Icons.Default.SwapVert,
            contentDescription = if (readReorderMode(reorderMode)) {
                "Done reordering"
            } else {
                "Reorder tasks"
            }
        )
    }
}
