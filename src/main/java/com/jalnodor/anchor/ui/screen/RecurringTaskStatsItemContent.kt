package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.Task

// Header item of the stats list: title, description and the reminder pause toggle.
internal class RecurringTaskStatsItemContent(
    private val currentTask: Task,
    private val onTogglePauseRecurringReminder: (Task, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(8.dp))
        // A blank or whitespace-only title shows the placeholder rather than leaving an empty
        // heading.
        val title = if (currentTask.title.isBlank()) "(No Title)" else currentTask.title
        Text(
            text = title,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        val description = currentTask.description
        // The 4dp spacer sits inside this check, so a blank description leaves no extra gap above
        // the reminder row.
        if (description.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // remindersEnabled alone decides the label text, its colour and which button appears. A
        // change shows only once a new instance gets the updated task.
        val isRecurringActive = currentTask.remindersEnabled
        // The row fills the full width and uses SpaceBetween, so the status text sits at the start
        // and the button at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isRecurringActive) "Recurring reminder active" else "Recurring reminder paused",
                color = if (isRecurringActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            // An active reminder offers pausing (true), a paused one offers resuming (false).
            if (isRecurringActive) {
                OutlinedButton(
                    onClick = { onTogglePauseRecurringReminder(currentTask, true) }
                ) {
                    Text("Pause")
                }
            } else {
                Button(
                    onClick = { onTogglePauseRecurringReminder(currentTask, false) }
                ) {
                    Text("Resume")
                }
            }
        }
    }
}
