package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.jalnodor.anchor.domain.model.Task

// Top bar action that opens the task for editing.
internal class RecurringTaskStatsEditButton(
    private val onEditTask: (Task) -> Unit,
    private val currentTask: Task
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // This passes the currentTask captured at construction, so editing opens that copy even if
        // the task has since changed.
        IconButton(
            onClick = { onEditTask(currentTask) }
        ) {
            Icon(Icons.Filled.Edit, contentDescription = "Edit")
        }
    }
}
