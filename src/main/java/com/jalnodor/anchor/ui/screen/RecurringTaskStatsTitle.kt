package com.jalnodor.anchor.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.jalnodor.anchor.domain.model.Task

// Top bar title of the stats screen.
internal class RecurringTaskStatsTitle(
    private val currentTask: Task
) {
    @Composable
    operator fun invoke() {
        // Only a blank title, including one of only spaces, gives "Task Details"; any other title
        // gives "Task Stats".
        val text = if (currentTask.title.isBlank()) "Task Details" else "Task Stats"
        Text(
            text = text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
