package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.TaskGroup

/**
 * Hint drawn as a lazy list item while only one group or none remains.
 */
private class MinimumGroupsNotice(
    private val editableGroups: MutableState<List<TaskGroup>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Also shows on an empty list, since the check is at most one group.
            if (readEditableGroups(editableGroups).size <= 1) {
                Text(
                    text = "At least one group is required.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
