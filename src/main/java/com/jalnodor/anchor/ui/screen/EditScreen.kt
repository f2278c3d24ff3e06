/*
 * Compose screens for editing a task and one of its reminders, plus a shared date-and-time picker
 * dialog and a compact label formatter for minute intervals. EditTaskScreen passes everything to
 * EditTaskScreenContent. That function keeps editable copies of the task's fields in remembered
 * state and hands a copied Task to onUpdateTask only when Save is pressed. Non-repeating tasks
 * list one-off reminders and create new ones through quick chips or DateTimePickerDialog, while
 * repeating tasks edit one recurring notification time and raw recurrence text fields.
 * EditReminderScreen changes a single reminder's time through the same dialog and refuses a past
 * time for non-repeating tasks.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.ui.component.TimePickerDialog
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Entry point for the task editor; it forwards every argument unchanged to EditTaskScreenContent,
 * so both share the same defaults and callback contract.
 */
@Composable
fun EditTaskScreen(
    task: Task,
    pendingReminders: List<TaskReminder> = emptyList(),
    quickReminderIntervals: List<Int> = emptyList(),
    use24HourFormat: Boolean = true,
    onBack: () -> Unit,
    onUpdateTask: (Task, List<TaskReminder>) -> Unit,
    onEditReminder: (TaskReminder) -> Unit,
    onAddReminder: (TaskReminder) -> Unit,
    onDeleteReminder: (TaskReminder) -> Unit,
    onGetReminders: () -> List<TaskReminder>,
    onUpdateReminder: (TaskReminder) -> Unit = {},
    onDeleteTask: (Task) -> Unit = {}
) {
    EditTaskScreenContent(
        task = task,
        pendingReminders = pendingReminders,
        quickReminderIntervals = quickReminderIntervals,
        use24HourFormat = use24HourFormat,
        onBack = onBack,
        onUpdateTask = onUpdateTask,
        onEditReminder = onEditReminder,
        onAddReminder = onAddReminder,
        onDeleteReminder = onDeleteReminder,
        onGetReminders = onGetReminders,
        onUpdateReminder = onUpdateReminder,
        onDeleteTask = onDeleteTask
    )
}

/**
 * Holds every edit in local remembered state and reports nothing to the caller until Save, except
 * reminder add, edit and delete actions, which call their callbacks at once. The layout branches
 * on task.isRepeating: one-off reminder management for non-repeating tasks, recurring notification
 * and repetition fields for repeating ones.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
@Suppress("UNUSED_PARAMETER")
fun EditTaskScreenContent(
    task: Task,
    pendingReminders: List<TaskReminder> = emptyList(),
    quickReminderIntervals: List<Int> = emptyList(),
    use24HourFormat: Boolean = true,
    onBack: () -> Unit,
    onUpdateTask: (Task, List<TaskReminder>) -> Unit,
    onEditReminder: (TaskReminder) -> Unit,
    onAddReminder: (TaskReminder) -> Unit,
    onDeleteReminder: (TaskReminder) -> Unit,
    onGetReminders: () -> List<TaskReminder>,
    onUpdateReminder: (TaskReminder) -> Unit = {},
    onDeleteTask: (Task) -> Unit = {}
) {
    // These remember calls have no keys, so the fields are seeded from the task on first
    // composition only; passing a different task later does not reset what is shown.
    var editedTitle by remember { mutableStateOf(task.title) }
    var editedDescription by remember { mutableStateOf(task.description) }
    var frequency by remember { mutableStateOf(task.recurrenceFrequency) }
    // Interval is kept as text so any input can be typed; on Save a non-numeric value such as ""
    // or "x" falls back to task.recurrenceInterval, while "3" is saved as 3.
    var interval by remember { mutableStateOf(task.recurrenceInterval.toString()) }
    // Parses the stored comma-separated days, dropping blank entries and duplicates, so
    // "MON,,TUE,MON" becomes {MON, TUE}; Save joins the set back with commas in insertion order.
    var selectedDays by remember {
        mutableStateOf<Set<String>>(
            if (task.recurrenceDaysOfWeek.isBlank()) {
                mutableSetOf()
            } else {
                task.recurrenceDaysOfWeek.split(",").filter { it.isNotBlank() }.toMutableSet()
            }
        )
    }
    // Newly created empty repeating tasks start with reminders enabled.
    var remindersEnabled by remember {
        // All four checks must hold for the forced true; a task with a title or a stored
        // reminderTime keeps its stored remindersEnabled value, even when that value is false.
        mutableStateOf(
            if (task.isRepeating && task.title.isBlank() && task.reminderTime == null && !task.remindersEnabled) true
            else task.remindersEnabled
        )
    }
    // Falls back to the time the screen opened. Save writes this value into reminderTime for
    // repeating tasks only; a non-repeating task keeps its stored reminderTime.
    var recurringReminderTime by remember { mutableStateOf(task.reminderTime ?: System.currentTimeMillis()) }
    var isImportantReminder by remember { mutableStateOf(task.isImportantReminder) }
    // Recomputed on every recomposition; a title of only spaces counts as blank. It disables Save,
    // the quick reminder chips and the Add Reminder button.
    val isTitleBlank = editedTitle.isBlank()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = editedTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            onDeleteTask(task)
                            onBack()
                        }
                    ) {
                        // Deletion runs onDeleteTask and then navigates back right away, with no
                        // confirmation step.
                        Icon(Icons.Default.Delete, contentDescription = "Delete task")
                    }
                    IconButton(
                        onClick = {
                            onUpdateTask(
                                task.copy(
                                    title = editedTitle,
                                    description = editedDescription,
                                    recurrenceFrequency = frequency,
                                    recurrenceInterval = interval.toIntOrNull() ?: task.recurrenceInterval,
                                    recurrenceDaysOfWeek = selectedDays.joinToString(","),
                                    reminderTime = if (task.isRepeating) recurringReminderTime else task.reminderTime,
                                    remindersEnabled = remindersEnabled,
                                    isImportantReminder = isImportantReminder
                                ),
                                pendingReminders
                            )
                            onBack()
                        },
                        enabled = !isTitleBlank
                    ) {
                        // Save builds a copy of the original task with the edited fields, keeps
                        // the stored reminderTime for non-repeating tasks, passes pendingReminders
                        // exactly as received (not the merged list shown below), and then
                        // navigates back.
                        Icon(Icons.Default.Check, contentDescription = "Save")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = editedTitle,
                onValueChange = { editedTitle = it },
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth(),
                isError = isTitleBlank,
                supportingText = {
                    if (isTitleBlank) {
                        Text("Title is required")
                    }
                }
            )

            OutlinedTextField(
                value = editedDescription,
                onValueChange = { editedDescription = it },
                label = { Text("Description") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 4
            )

            // The due date is display-only here and is converted from epoch millis using the
            // device's current time zone.
            if (task.dueDate != null) {
                val dueDateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(task.dueDate!!),
                    ZoneId.systemDefault()
                )
                // Pattern choice follows the caller's clock preference, so the same instant shows
                // as 14:30 or as 2:30 PM.
                val formatter = DateTimeFormatter.ofPattern(if (use24HourFormat) "MMM d, yyyy HH:mm" else "MMM d, yyyy h:mm a")
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = "Due Date", style = MaterialTheme.typography.titleSmall)
                        Text(text = dueDateTime.format(formatter), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            // Stored reminders come first, so distinctBy keeps the stored copy when a pending
            // reminder has the same uuid. onGetReminders is called again on every recomposition of
            // this column.
            val reminders = (onGetReminders() + pendingReminders).distinctBy { it.uuid }
            if (!task.isRepeating) {
                // Non-repeating task: show regular reminders section
                Text(
                    text = "Reminder",
                    style = MaterialTheme.typography.titleMedium
                )
                
                // The creation controls appear only while the list is empty; once any reminder
                // exists, this branch shows just the existing reminders and offers no way to add
                // another.
                if (reminders.isEmpty()) {
                    Text(
                        text = "No reminder set",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                    )
                    
                    // Important reminder toggle for new reminders
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Important Reminder", style = MaterialTheme.typography.bodyMedium)
                        // This flag becomes isImportant on every reminder created below and is
                        // also written into the task's isImportantReminder on Save.
                        Switch(
                            checked = isImportantReminder,
                            onCheckedChange = { isImportantReminder = it }
                        )
                    }
                    
                    // Show hint text when important reminder is enabled
                    if (isImportantReminder) {
                        Text(
                            text = "Fullscreen alert with vibration when reminder fires",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    
                    // The chip row is hidden entirely when the caller supplies no intervals.
                    if (quickReminderIntervals.isNotEmpty()) {
                        Text(text = "Quick Reminders", style = MaterialTheme.typography.bodySmall)
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each chip creates a reminder at the current time plus the interval
                            // and passes it straight to onAddReminder without waiting for Save.
                            // The 60_000L literal makes the multiplication use Long arithmetic, so
                            // 15 minutes adds 900_000 ms and large minute counts cannot overflow
                            // Int.
                            quickReminderIntervals.forEach { minutes ->
                                AssistChip(
                                    onClick = {
                                        onAddReminder(TaskReminder(
                                            uuid = UUID.randomUUID().toString(),
                                            taskId = task.uuid,
                                            notificationTime = System.currentTimeMillis() + minutes * 60_000L,
                                            isImportant = isImportantReminder
                                        ))
                                    },
                                    label = { Text(formatInterval(minutes)) },
                                    enabled = !isTitleBlank
                                )
                            }
                        }
                    }
                    
                    // Remembered inside this conditional branch, so the flag is discarded whenever
                    // the branch leaves composition, for example once a reminder exists.
                    var showDatePicker by remember { mutableStateOf(false) }

                    Button(
                        onClick = { 
                            showDatePicker = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isTitleBlank
                    ) {
                        Text("Add Reminder")
                    }

                    if (isTitleBlank) {
                        Text(
                            text = "Add a title before creating a reminder",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }    
                    
                    // The dialog opens two minutes ahead of now. checkPastTime disables its OK
                    // button for past times, and the chosen local time is converted to epoch
                    // millis in the device zone.
                    if (showDatePicker) {
                        val defaultReminderTime = LocalDateTime.now().plusMinutes(2)
                        DateTimePickerDialog(
                            onDateTimeChange = { selectedDateTime ->
                                onAddReminder(TaskReminder(
                                    uuid = UUID.randomUUID().toString(),
                                    taskId = task.uuid,
                                    notificationTime = selectedDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                                    isImportant = isImportantReminder
                                ))
                                showDatePicker = false
                            },
                            onDismiss = { showDatePicker = false },
                            year = defaultReminderTime.year,
                            month = defaultReminderTime.monthValue,
                            day = defaultReminderTime.dayOfMonth,
                            hour = defaultReminderTime.hour,
                            minute = defaultReminderTime.minute,
                            is24Hour = use24HourFormat,
                            checkPastTime = true
                        )
                    }

                } else {
                    // Every merged reminder is shown with its time in the device zone; the edit
                    // and delete buttons pass the exact reminder object shown.
                    reminders.forEach { reminder ->
                        val reminderDateTime = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(reminder.notificationTime),
                            ZoneId.systemDefault()
                        )
                        val reminderFormatter = DateTimeFormatter.ofPattern(if (use24HourFormat) "MMM d, yyyy HH:mm" else "MMM d, yyyy h:mm a")
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = reminderDateTime.format(reminderFormatter),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                Row {
                                    // The edit button opens the reminder in its own editor.
                                    IconButton(onClick = { onEditReminder(reminder) }) {
                                        Icon(Icons.Default.Edit, contentDescription = "Edit reminder")
                                    }
                                    // Deletion is passed straight to onDeleteReminder with no
                                    // confirmation.
                                    IconButton(onClick = { onDeleteReminder(reminder) }) {
                                        Icon(Icons.Default.Delete, contentDescription = "Delete reminder")
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Repeating task: show Recurring Notification and Task repetition sections
                Text(
                    text = "Recurring Notification",
                    style = MaterialTheme.typography.titleMedium
                )
                
                // The repeating branch edits a single notification time held in
                // recurringReminderTime instead of a list of separate reminders.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Enable notification", style = MaterialTheme.typography.bodyMedium)
                            Switch(
                                checked = remindersEnabled,
                                onCheckedChange = { remindersEnabled = it }
                            )
                        }
                        // Turning the switch off only hides the time row; recurringReminderTime
                        // keeps its value and is still written into reminderTime on Save.
                        if (remindersEnabled) {
                            // Remembered inside the if, so this flag is reset whenever
                            // notifications are switched off and on again.
                            var showTimePicker by remember { mutableStateOf(false) }
                            val reminderDateTime = Instant.ofEpochMilli(recurringReminderTime)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDateTime()
                            val timeFormatter = DateTimeFormatter.ofPattern(if (use24HourFormat) "HH:mm" else "h:mm a")
                            TextButton(onClick = { showTimePicker = true }) {
                                // Only the hour and minute are shown, although
                                // recurringReminderTime is a full epoch timestamp that includes a
                                // date.
                                Text("Notify at ${reminderDateTime.format(timeFormatter)}")
                            }
                            if (showTimePicker) {
                                // The dialog opens at the full stored date and time and leaves
                                // checkPastTime at its default of false, so past dates are
                                // accepted; the result replaces the whole epoch value.
                                DateTimePickerDialog(
                                    onDateTimeChange = { selectedDateTime ->
                                        recurringReminderTime = selectedDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                                        showTimePicker = false
                                    },
                                    onDismiss = { showTimePicker = false },
                                    year = reminderDateTime.year,
                                    month = reminderDateTime.monthValue,
                                    day = reminderDateTime.dayOfMonth,
                                    hour = reminderDateTime.hour,
                                    minute = reminderDateTime.minute,
                                    is24Hour = use24HourFormat
                                )
                            }
                        }
                    }
                }
                
                // Important reminder toggle for recurring tasks
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text("Important Reminder", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Fullscreen alert with vibration",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Same flag as in the non-repeating branch; for repeating tasks it only
                    // reaches the saved task, because no reminder is created here.
                    Switch(
                        checked = isImportantReminder,
                        onCheckedChange = { isImportantReminder = it }
                    )
                }
                
                Text(
                    text = "Task repetition pattern",
                    style = MaterialTheme.typography.titleMedium
                )
                
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Frequency is free text saved exactly as typed, with no validation.
                        OutlinedTextField(
                            value = frequency,
                            onValueChange = { frequency = it },
                            label = { Text("Frequency") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = interval,
                            onValueChange = { interval = it },
                            label = { Text("Interval") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        // The raw text is kept separately so commas and spaces being typed are not
                        // reformatted. selectedDays is re-derived on each change, and entries are
                        // not trimmed, so "MON, TUE" yields "MON" and " TUE".
                        var daysText by remember { mutableStateOf(selectedDays.joinToString(",")) }
                        OutlinedTextField(
                            value = daysText,
                            onValueChange = { value ->
                                daysText = value
                                selectedDays = value.split(",").filter { it.isNotBlank() }.toMutableSet()
                            },
                            label = { Text("Days of week") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds a short label using the largest whole unit that applies, with days as the base for weeks
 * (7), months (30) and years (365). For example, 90 gives "1h30m", 1500 (25 hours) gives "1d1h",
 * 10080 gives "1w" and 64800 (45 days) gives "1mo15d".
 */
fun formatInterval(minutes: Int): String {
    // Anything under one hour, including zero or negative input, is printed as plain minutes.
    if (minutes < 60) {
        return "${minutes}m"
    }
    val hours = minutes / 60
    val remainingMinutes = minutes % 60
    // Each larger unit is derived from whole days, so leftover hours and minutes are dropped once
    // the result reaches the week, month or year branches.
    val days = hours / 24
    val remainingHours = hours % 24
    val weeks = days / 7
    val remainingDaysInWeek = days % 7
    val months = days / 30
    val remainingDaysInMonth = days % 30
    val years = days / 365
    val remainingDaysInYear = days % 365
    // Order matters: any value with years > 0 also has months > 0, and any value with months > 0
    // also has weeks > 0, so the largest unit must be tested first.
    return when {
        years > 0 -> { // 1 year or more
            if (remainingDaysInYear == 0) {
                if (years == 1) "1y" else "${years}y"
            } else {
                "${years}y${remainingDaysInYear}d"
            }
        }
        months > 0 -> { // 30 days or more
            if (remainingDaysInMonth == 0) {
                if (months == 1) "1mo" else "${months}mo"
            } else {
                "${months}mo${remainingDaysInMonth}d"
            }
        }
        weeks > 0 -> { // 7 days or more
            // Leftover hours only decide which branch is taken; they are never printed here. For
            // example, 10140 minutes (7 days and 1 hour) prints just "1w".
            if (remainingDaysInWeek == 0 && remainingHours == 0) {
                if (weeks == 1) "1w" else "${weeks}w"
            } else {
                buildString {
                    append("${weeks}w")
                    if (remainingDaysInWeek > 0) append("${remainingDaysInWeek}d")
                }
            }
        }
        // Reached only for 1 to 6 whole days; this is the only branch that prints hours and
        // minutes after a day count, so 2 days and 5 minutes gives "2d5m".
        days > 0 -> { // 24 hours or more
            if (remainingHours == 0 && remainingMinutes == 0) {
                if (days == 1) "1d" else "${days}d"
            } else {
                buildString {
                    append("${days}d")
                    if (remainingHours > 0) append("${remainingHours}h")
                    if (remainingMinutes > 0) append("${remainingMinutes}m")
                }
            }
        }
        else -> {
            // Reached for 1 to 23 whole hours; 120 gives "2h" and 135 gives "2h15m".
            if (remainingMinutes == 0) {
                if (hours == 1) "1h" else "${hours}h"
            } else {
                "${hours}h${remainingMinutes}m"
            }
        }
    }
}

/**
 * Edits the time of one existing reminder. For a repeating task the picker starts at the
 * reminder's stored time, but for a non-repeating task it starts two minutes from now, whatever
 * time was stored. Save rejects a past time for non-repeating tasks with a snackbar and otherwise
 * updates and navigates back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditReminderScreen(
    reminder: TaskReminder,
    task: Task,
    use24HourFormat: Boolean = true,
    onBack: () -> Unit,
    onUpdateReminder: (TaskReminder) -> Unit,
    onDeleteReminder: (TaskReminder) -> Unit
) {
    // Read in the device time zone; it is used only when the task is repeating.
    val initialDateTime = Instant.ofEpochMilli(reminder.notificationTime).atZone(ZoneId.systemDefault()).toLocalDateTime()
    val defaultDateTime = LocalDateTime.now().plusMinutes(2)
    var pickerDateTime by remember {
        mutableStateOf(if (task.isRepeating) {
            reminder.notificationTime.let { millis ->
                java.time.LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), java.time.ZoneId.systemDefault())
            }
        } else {
            defaultDateTime
        })
    }
    var showDatePicker by remember { mutableStateOf(false) }
    val dateTimeFormatter = DateTimeFormatter.ofPattern(if (use24HourFormat) "dd MMM yyyy HH:mm" else "dd MMM yyyy h:mm a")
    // These seed values are never reassigned, so reopening the picker always starts from the
    // initial time rather than the last one chosen.
    var year by remember { mutableStateOf(if (task.isRepeating) { initialDateTime.year } else { defaultDateTime.year }) }
    var month by remember { mutableStateOf(if (task.isRepeating) { initialDateTime.monthValue } else { defaultDateTime.monthValue }) }
    var day by remember { mutableStateOf(if (task.isRepeating) { initialDateTime.dayOfMonth } else { defaultDateTime.dayOfMonth }) }
    var hour by remember { mutableStateOf(if (task.isRepeating) { initialDateTime.hour } else { defaultDateTime.hour }) }
    var minute by remember { mutableStateOf(if (task.isRepeating) { initialDateTime.minute } else { defaultDateTime.minute }) }

    // The snackbar host state and coroutine scope are remembered so the past-time warning can be
    // shown from a click handler.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Reminder") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            val newTime = pickerDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            if (!task.isRepeating && newTime < System.currentTimeMillis()) {
                                // The past-time check uses the clock at the moment Save is
                                // pressed, so a time picked as two minutes ahead can be rejected
                                // if Save comes later. The snackbar is launched in a coroutine
                                // because showing it suspends.
                                coroutineScope.launch {
                                    showPastReminderSnackbar(snackbarHostState)
                                }
                            } else {
                                // Only notificationTime changes; every other reminder field is
                                // copied unchanged.
                                onUpdateReminder(
                                    reminder.copy(
                                        notificationTime = newTime
                                    )
                                )
                                onBack()
                            }
                        }
                    ) {
                        Icon(Icons.Default.Check, contentDescription = "Save")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text(
                text = "Task: ${task.title}",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Reminder Time", style = MaterialTheme.typography.titleSmall)
                    Text(
                        text = pickerDateTime.format(dateTimeFormatter),
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            }

            Button(
                onClick = { showDatePicker = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Change Date & Time")
            }

            // Delete only calls onDeleteReminder; leaving the screen afterwards is up to the
            // caller.
            TextButton(
                onClick = { onDeleteReminder(reminder) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text("Delete Reminder")
            }
        }
    }

    // The dialog only updates pickerDateTime; nothing reaches the caller until the Save action in
    // the top bar is pressed.
    if (showDatePicker) {
        DateTimePickerDialog(
            onDateTimeChange = { newDateTime ->
                pickerDateTime = newDateTime
            },
            onDismiss = { showDatePicker = false },
            year = year,
            month = month,
            day = day,
            hour = hour,
            minute = minute,
            is24Hour = use24HourFormat,
            checkPastTime = !task.isRepeating
        )
    }
}

/**
 * showSnackbar suspends until the message is dismissed or times out, so callers must launch this
 * in a coroutine rather than call it from a click handler directly.
 */
internal suspend fun showPastReminderSnackbar(
    snackbarHostState: SnackbarHostState
) {
    snackbarHostState.showSnackbar("Reminder for non-recurring tasks cannot be in the past")
}

/**
 * A date picker dialog with a button that swaps it for TimePickerDialog; the chosen hour and
 * minute come back as minutes since midnight. OK combines the selected date and time into a local
 * LocalDateTime. When checkPastTime is set, OK stays disabled for times before now.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerDialog(
    onDateTimeChange: (LocalDateTime) -> Unit,
    onDismiss: () -> Unit,
    year: Int,
    month: Int,
    day: Int,
    hour: Int,
    minute: Int,
    is24Hour: Boolean = true,
    checkPastTime: Boolean = false
) {
    // The Material DatePicker works with UTC midnight millis, so the date is converted at UTC
    // start of day; this keeps the same calendar day shown whatever the device zone.
    val initialDateMillis = LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // Remembered on first composition, so later changes to the hour and minute parameters are
    // ignored while the dialog stays composed.
    var selectedHour by remember { mutableStateOf(hour) }
    var selectedMinute by remember { mutableStateOf(minute) }
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialDateMillis)
    // The state is handed to TimePickerDialog, but this dialog takes the hour and minute only from
    // the value passed to onConfirm.
    val timePickerState = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = is24Hour)
    var showTimePickerDialog by remember { mutableStateOf(false) }

    // Read back in UTC to match how the picker stores dates. If the selection is cleared, it falls
    // back to today's date in UTC, which can differ from the local date near midnight.
    val selectedDate = datePickerState.selectedDateMillis?.let {
        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
    } ?: Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC).toLocalDate()

    // Combines the picked calendar day with the picked hour and minute as a local wall-clock time.
    val selectedTime = selectedDate.let {
        LocalDateTime.of(it.year, it.monthValue, it.dayOfMonth, selectedHour, selectedMinute)
    }

    // The check is against the current time and is re-evaluated on each recomposition; with
    // checkPastTime false it is always false and OK stays enabled.
    val isSelectedDateTimeInPast = checkPastTime && selectedTime.isBefore(LocalDateTime.now())

    // Narrow screens get less horizontal padding around the dialog
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // Screens narrower than 400dp also hide the date picker's mode toggle and get less vertical
    // padding.
    val isCompactPhone = configuration.screenWidthDp < 400

    // Only one of the two dialogs is shown at a time; datePickerState is held in this function, so
    // the picked date survives while the time dialog is open.
    if (showTimePickerDialog) {
        // Pass the selected date to the time picker dialog
        TimePickerDialog(
            timePickerState = timePickerState,
            initialMinutes = selectedHour * 60 + selectedMinute,
            is24Hour = is24Hour,
            date = selectedDate,
            checkPastTime = checkPastTime,
            onDismiss = { showTimePickerDialog = false },
            onConfirm = { minutes ->
                selectedHour = minutes / 60
                selectedMinute = minutes % 60
                showTimePickerDialog = false
            }
        )
    } else {
        // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog
        // open; only Cancel or OK close it.
        Dialog(
            onDismissRequest = {},
            properties = androidx.compose.ui.window.DialogProperties(
                usePlatformDefaultWidth = false // Allow custom width
            )
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 560.dp)
                    .wrapContentHeight()
                    .padding(horizontal = if (isCompactPhone) 8.dp else 16.dp),
                shape = MaterialTheme.shapes.extraLarge,
                tonalElevation = 6.dp,
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier
                        .padding(vertical = if (isCompactPhone) 8.dp else 16.dp)
                        .heightIn(max = (configuration.screenHeightDp * 0.9f).dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = "Select Date",
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(horizontal = 24.dp)
                    )
                    DatePicker(
                        state = datePickerState,
                        showModeToggle = !isCompactPhone
                    )
                    TextButton(
                        onClick = { showTimePickerDialog = true },
                        modifier = Modifier.padding(horizontal = 16.dp)
                    ) {
                        // The label always uses two-digit 24-hour form, whatever is24Hour says, so
                        // 9:05 shows as "09:05".
                        Text("Time: %02d:%02d".format(selectedHour, selectedMinute))
                    }
                    if (isSelectedDateTimeInPast) {
                        Text(
                            text = "Reminder for non-recurring tasks cannot be in the past",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 24.dp)
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        TextButton(onClick = onDismiss) {
                            Text("Cancel")
                        }
                        // The caller's onDateTimeChange runs before onDismiss, so a handler that
                        // reads or hides its own state sees the new value first.
                        TextButton(
                            onClick = {
                                onDateTimeChange(LocalDateTime.of(selectedDate, LocalTime.of(selectedHour, selectedMinute)))
                                onDismiss()
                            },
                            enabled = !isSelectedDateTimeInPast
                        ) {
                            Text("OK")
                        }
                    }
                }
            }
        }
    }
}
