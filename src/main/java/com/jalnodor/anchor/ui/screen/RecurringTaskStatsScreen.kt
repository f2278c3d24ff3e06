package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import java.time.format.DateTimeFormatter

@Composable
fun RecurringTaskStatsScreen(
    viewModel: TaskViewModel,
    currentTask: Task?,
    use24HourClock: Boolean = true,
    onBack: () -> Unit,
    onEditTask: (Task) -> Unit,
    onTogglePauseRecurringReminder: (Task, Boolean) -> Unit
) {
    // A null task shows a centered spinner, and the function returns before any of the stats below
    // are computed.
    if (currentTask == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Parse history only when it changes, newest first
    val completions = remember(currentTask.completionHistory) {
        // Blank or non-numeric entries are dropped. For example, "300, ,x,100,200" becomes [300,
        // 200, 100]. An empty history gives an empty list.
        currentTask.completionHistory.split(",").mapNotNull { it.trim().toLongOrNull() }.sortedDescending()
    }

    // The clock setting only changes the hour part. The date part stays day, short month, year.
    val formatter = DateTimeFormatter.ofPattern(if (use24HourClock) "dd MMM yyyy HH:mm" else "dd MMM yyyy h:mm a")
    // The current time is read once per composition, so the windows only move forward when the
    // screen recomposes.
    val now = System.currentTimeMillis()
    // The windows are fixed millisecond spans back from the current time, not calendar days. For
    // example, 7 days is 604,800,000 ms.
    val sevenDaysAgo = now - 7L * 24 * 60 * 60 * 1000
    val thirtyDaysAgo = now - 30L * 24 * 60 * 60 * 1000

    // Completion stats
    val totalCompletions = completions.size
    // Both bounds are inclusive, so a completion stamped exactly 7 days ago still counts.
    val completionsLast7Days = completions.count { it >= sevenDaysAgo }
    val completionsLast30Days = completions.count { it >= thirtyDaysAgo }
    // The list is sorted newest first, so the first entry is the latest completion, or null when
    // there is none.
    val lastCompletion = completions.firstOrNull()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RecurringTaskStatsTitle(currentTask) },
                navigationIcon = { RecurringTaskStatsBackButton(onBack) },
                actions = { RecurringTaskStatsActions(currentTask, onEditTask) }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = remember<LazyListScope.() -> Unit>(currentTask, completions, onTogglePauseRecurringReminder, totalCompletions, completionsLast7Days, completionsLast30Days, lastCompletion, formatter) {
                {
                    item {
                        RecurringTaskStatsSummary(currentTask, onTogglePauseRecurringReminder)
                    }
                    item {
                        RecurringTaskStatsCounts(
                            totalCompletions = totalCompletions,
                            recent7Days = completionsLast7Days,
                            recent30Days = completionsLast30Days
                        )
                    }
                    item {
                        RecurringTaskStatsLastCompletion(lastCompletion, formatter)
                    }
                    item { RecurringTaskStatsDivider() }
                    // Without any completions, the list shows a single placeholder item instead of
                    // an empty section.
                    if (completions.isEmpty()) {
                        item { RecurringTaskStatsEmptyHistory() }
                    } else {
                        // Only the 20 newest completions are listed. The totals and window counts
                        // above still cover the whole history.
                        val historyToShow = completions.take(20)
                        items(historyToShow) { completionTime ->
                            RecurringTaskStatsCompletionItem(completionTime, formatter)
                        }
                    }
                }
            }
        )
    }
}

/**
 * The value is drawn large and bold above a smaller, muted label, both aligned to the top start.
 */
@Composable
private fun StatCard(modifier: Modifier = Modifier, label: String, value: String) {
    Card(
        modifier = modifier
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = value,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
