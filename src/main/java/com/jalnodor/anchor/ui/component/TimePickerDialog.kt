package com.jalnodor.anchor.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Times are minutes of the day, in and out: 135 is 02:15.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerDialog(
    initialMinutes: Int,
    title: String? = null,
    is24Hour: Boolean = true,
    timePickerState: TimePickerState = rememberTimePickerState(initialHour = initialMinutes / 60, initialMinute = initialMinutes % 60, is24Hour = is24Hour),
    date: LocalDate? = null,
    checkPastTime: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit
) {
    var hour by remember { mutableStateOf(initialMinutes / 60) }
    var minute by remember { mutableStateOf(initialMinutes % 60) }

    LaunchedEffect(timePickerState) {
        hour = timePickerState.hour
        minute = timePickerState.minute
    }

    // Create a LocalDateTime using the selected date passed in (or today)
    val dateTimeToCheck = LocalDateTime.of(
        date ?: LocalDateTime.now().toLocalDate(),
        LocalTime.of(timePickerState.hour, timePickerState.minute)
    )

    // Checks the live dial value against the local clock. Without a date it checks against today's
    // local date.
    val isTimeInPast = checkPastTime && dateTimeToCheck.isBefore(LocalDateTime.now())
    Dialog(
        onDismissRequest = {},
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false // Allow custom width
        )
    ) {
        Surface(
            modifier = Modifier
                .wrapContentSize()
                .padding(24.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 6.dp,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (title != null) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.align(Alignment.Start)
                    )
                }
                TimePicker(state = timePickerState)
                if (isTimeInPast) {
                    Text(
                        text = "Selected time is in the past",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("Cancel")
                    }
                    // Returns the dial values, not the initial ones passed in.
                    TextButton(
                        onClick = { onConfirm(timePickerState.hour * 60 + timePickerState.minute) },
                        enabled = !isTimeInPast
                    ) {
                        Text("OK")
                    }
                }
            }
        }
    }
}
