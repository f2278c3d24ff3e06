package com.jalnodor.anchor.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Reads the expanded flag during composition and layer drawing, so toggling it updates both the
 * label and the rotation.
 */
private class CompletedExpandIcon(
    private val completedSectionExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.KeyboardArrowDown,
            contentDescription = if (completedSectionExpanded.value) "Collapse" else "Expand",
            modifier = Modifier
                .graphicsLayer {
                    // The arrow points down when expanded and is turned 90 degrees to point right
                    // when collapsed.
                    rotationZ = if (completedSectionExpanded.value) 0f else -90f
                },
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
