/*
 * Draws the header row for the completed-tasks section: a spacer, a row holding an expand button
 * and a count label, and a thin divider underneath. The expanded flag is a MutableState owned by
 * the caller, and both the button and the label flip it in place, so whatever reads that state
 * sees the change on the next recomposition.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.Task

@Composable
internal fun CompletedTasksHeader(
    completedTasks: List<Task>,
    completedSectionExpanded: MutableState<Boolean>,
) {
    Spacer(Modifier.height(12.dp))
    // The row's spacedBy(8.dp) puts a fixed gap between the button and the label, and both are
    // centered vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = {
                completedSectionExpanded.value = !completedSectionExpanded.value
            },
        ) {
            // The icon receives the state object itself rather than its current value.
            CompletedExpandIcon(completedSectionExpanded)
        }
        // The label shows the list size, so three completed tasks read "Completed (3)". An empty
        // list still shows "Completed (0)" instead of hiding the header.
        Text(
            text = "Completed (${completedTasks.size})",
            modifier = Modifier.clickable {
                // This is the same toggle as the button, so tapping the text also expands or
                // collapses the section.
                completedSectionExpanded.value = !completedSectionExpanded.value
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall.copy(
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
    // The divider separates the header from the content the caller places below it.
    HorizontalDivider(
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
