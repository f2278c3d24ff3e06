/*
 * Shows completion statistics for one recurring task, or only a centred spinner while the task is
 * still null. The comma-separated completion history is parsed into epoch-millisecond times sorted
 * newest first. All-time, 7-day and 30-day counts and the latest completion are derived from that
 * list against the current clock, then handed to small private composables. A scaffold with a top
 * bar hosts a lazy list holding a summary header with a pause or resume control, three stat cards,
 * the last completion, a divider and up to 20 recent completions. Edit and pause requests go back
 * to the caller through callbacks, and the screen changes no task state itself.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Entry composable: the caller supplies the task and handles back, edit and pause; use24HourFormat
 * picks the clock style for every time shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecurringTaskStatsScreen(
    viewModel: TaskViewModel,
    currentTask: Task?,
    use24HourFormat: Boolean = true,
    onBack: () -> Unit,
    onEditTask: (Task) -> Unit,
    onTogglePauseRecurringReminder: (Task, Boolean) -> Unit
) {
    // A null task returns right after the spinner, so history parsing and the scaffold only ever
    // run with a real task.
    if (currentTask == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Parse history only when it changes, newest first
    val completions = remember(currentTask.completionHistory) {
        // Entries that are blank or not numeric are dropped by mapNotNull, so "300, x,,100" yields
        // [300, 100], and an empty history gives an empty list rather than an error.
        currentTask.completionHistory.split(",").mapNotNull { it.trim().toLongOrNull() }.sortedDescending()
    }

    // The pattern also follows the default locale for month names and the AM/PM marker, so one
    // instant reads 14:30 in 24-hour mode and 2:30 PM otherwise.
    val formatter = DateTimeFormatter.ofPattern(if (use24HourFormat) "dd MMM yyyy HH:mm" else "dd MMM yyyy h:mm a")
    // The clock is read once per composition, so the 7- and 30-day windows only move when the
    // screen recomposes.
    val now = System.currentTimeMillis()
    // The L suffix keeps the product in Long: 30 days is 2,592,000,000 ms, which would overflow
    // Int, while 7 days is 604,800,000 ms.
    val sevenDaysAgo = now - 7L * 24 * 60 * 60 * 1000
    val thirtyDaysAgo = now - 30L * 24 * 60 * 60 * 1000

    // Completion stats
    val totalCompletions = completions.size
    // The bound is inclusive and the window is a rolling duration, not calendar days, so a
    // completion exactly 604,800,000 ms ago still counts.
    val completionsLast7Days = completions.count { it >= sevenDaysAgo }
    // Any time inside the 7-day window is also inside this one, so this count is never below the
    // 7-day count.
    val completionsLast30Days = completions.count { it >= thirtyDaysAgo }
    // Because the list is sorted descending, the first entry is the newest; an empty list gives
    // null, which is later shown as "Never".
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
                    // The order of these item calls is the on-screen order: summary, counts, last
                    // completion, divider, then history.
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
                    // An empty history gets a single placeholder item instead of an empty run of
                    // rows.
                    if (completions.isEmpty()) {
                        item { RecurringTaskStatsEmptyHistory() }
                    } else {
                        // Since completions is newest first, take(20) keeps the 20 most recent;
                        // with 35 completions, 20 rows show while the Total card still reads 35.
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
 * Stat tile with the value in large bold text above a smaller muted label; the caller's modifier
 * carries the row weight.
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

// Top bar title of the stats screen.
@Composable
private fun RecurringTaskStatsTitle(currentTask: Task) {
    // Only a blank title switches the heading to "Task Details"; any other title leaves "Task
    // Stats".
    val text = if (currentTask.title.isBlank()) "Task Details" else "Task Stats"
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
}

// Navigation icon of the stats screen's top bar.
@Composable
private fun RecurringTaskStatsBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

// Top bar action that opens the task for editing.
@Composable
private fun RecurringTaskStatsActions(currentTask: Task, onEditTask: (Task) -> Unit) {
    // This passes the currentTask of the latest composition, so editing opens the task as
    // shown.
    IconButton(
        onClick = { onEditTask(currentTask) }
    ) {
        Icon(Icons.Filled.Edit, contentDescription = "Edit")
    }
}

// Header item of the stats list: title, description and the reminder pause toggle.
@Composable
private fun RecurringTaskStatsSummary(currentTask: Task, onTogglePauseRecurringReminder: (Task, Boolean) -> Unit) {
    Spacer(modifier = Modifier.height(8.dp))
    // A blank or whitespace-only title gets the "(No Title)" placeholder so the header line is
    // never empty.
    val title = if (currentTask.title.isBlank()) "(No Title)" else currentTask.title
    Text(
        text = title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
    val description = currentTask.description
    // A blank description skips both the text and its 4 dp spacer, so the gap above the reminder
    // row stays at 12 dp.
    if (description.isNotBlank()) {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    // remindersEnabled alone decides the label text, its colour and which button appears.
    val isRecurringActive = currentTask.remindersEnabled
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

// Three stat cards in one row, sharing the width equally.
@Composable
private fun RecurringTaskStatsCounts(totalCompletions: Int, recent7Days: Int, recent30Days: Int) {
    // Each card has weight 1f, so each takes a third of the width left after the two 8 dp gaps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatCard(Modifier.weight(1f), label = "Total", value = totalCompletions.toString())
        StatCard(Modifier.weight(1f), label = "Last 7 days", value = recent7Days.toString())
        StatCard(Modifier.weight(1f), label = "Last 30 days", value = recent30Days.toString())
    }
}

/**
 * Formats the newest completion in the device's current zone with the shared formatter, falling
 * back to "Never" when there is none.
 */
@Composable
private fun RecurringTaskStatsLastCompletion(lastCompletion: Long?, formatter: DateTimeFormatter) {
    val lastCompletionText = lastCompletion?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime().format(formatter)
    } ?: "Never"
    Text(
        text = "Last completion: $lastCompletionText",
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun RecurringTaskStatsDivider() {
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
}

@Composable
private fun RecurringTaskStatsEmptyHistory() {
    Text(
        text = "No completions yet",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

// Shows one epoch-millisecond completion time as a full-width card.
@Composable
private fun RecurringTaskStatsCompletionItem(completionTime: Long, formatter: DateTimeFormatter) {
    // The device's current zone decides the shown wall-clock time.
    val localDateTime =
        Instant
            .ofEpochMilli(completionTime)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
    // Each history row is a full-width card, so rows stack as separate tiles spaced by the list's
    // 12 dp arrangement.
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = {
            TaskTimeContent(localDateTime, formatter)
        },
    )
}

/**
 * Renders an already zone-converted time with the same formatter used for the last-completion
 * line, so both follow one clock style.
 */
@Composable
private fun TaskTimeContent(localDateTime: LocalDateTime, formatter: DateTimeFormatter) {
    Text(
        text = localDateTime.format(formatter),
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}
