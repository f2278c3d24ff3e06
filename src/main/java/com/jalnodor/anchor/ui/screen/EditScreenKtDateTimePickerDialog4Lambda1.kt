package com.jalnodor.anchor.ui.screen

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Dialog body that picks a date, links to a separate time dialog and confirms the result. The hour
 * and minute are shared state read only when the date is confirmed.
 */
internal class EditScreenKtDateTimePickerDialog4Lambda1(
    private val isCompactPhone: Boolean,
    private val configuration: Configuration,
    private val datePickerState: DatePickerState,
    private val isSelectedDateTimeInPast: Boolean,
    private val onDateTimeChange: (LocalDateTime) -> Unit,
    private val onDismiss: () -> Unit,
    private val showTimePickerDialog: MutableState<Boolean>,
    private val selectedHour: MutableState<Int>,
    private val selectedMinute: MutableState<Int>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Height is capped at 90% of the screen and the column scrolls, so the confirm row stays
        // reachable on short screens. For example, an 800dp screen gives a 720dp cap.
        Column(
            modifier = Modifier
                .padding(if (isCompactPhone) 16.dp else 24.dp)
                .heightIn(max = (configuration.screenHeightDp * 0.9f).dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Select Date",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.align(Alignment.Start)
            )
            // Compact phones hide the mode toggle, leaving the picker in its default mode.
            DatePicker(
                state = datePickerState,
                showModeToggle = !isCompactPhone
            )
            // The warning is shown whenever confirm is disabled, so the user sees why.
            if (isSelectedDateTimeInPast) {
                Text(
                    text = "Reminder for non-recurring tasks cannot be in the past",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only raises the flag for the time dialog and leaves this dialog open.
                IconButton(
                    onClick = {
                        showTimePickerDialog.value = true
                    },
                    content = `ComposableSingletons$EditScreenKt`.`lambda-16`
                )
                // Confirming is blocked while the chosen moment is in the past.
                TextButton(
                    onClick = {
                        onDateSelected(
                            datePickerState = datePickerState,
                            onDateTimeChange = onDateTimeChange,
                            onDismiss = onDismiss,
                            selectedHour = selectedHour,
                            selectedMinute = selectedMinute
                        )
                    },
                    enabled = !isSelectedDateTimeInPast,
                    content = `ComposableSingletons$EditScreenKt`.`lambda-17`
                )
            }
        }
    }

    // Combines the picked day (read in UTC, today if none is picked) with the chosen hour and minute.
    @OptIn(ExperimentalMaterial3Api::class)
    private fun onDateSelected(
        datePickerState: DatePickerState,
        onDateTimeChange: (LocalDateTime) -> Unit,
        onDismiss: () -> Unit,
        selectedHour: MutableState<Int>,
        selectedMinute: MutableState<Int>
    ) {
        val selectedDateMillis = datePickerState.selectedDateMillis
        // The picker reports midnight UTC, so reading it in UTC keeps the chosen day from shifting
        // by time zone. With no selection, the current UTC day is used.
        val date: LocalDate = Instant.ofEpochMilli(selectedDateMillis ?: System.currentTimeMillis())
            .atZone(ZoneOffset.UTC)
            .toLocalDate()
        // The combined value carries no zone.
        val time = LocalDateTime.of(
            date.year,
            date.monthValue,
            date.dayOfMonth,
            selectedHour.value,
            selectedMinute.value
        )
        // The result is sent before the dialog closes.
        onDateTimeChange(time)
        onDismiss()
    }
}
