package com.jalnodor.anchor.domain.util

import com.jalnodor.anchor.domain.model.Task
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/** False when this recurring completion is a cadence no-op. */
fun shouldRecordRecurringCompletion(
    task: Task,
    nowMillis: Long = System.currentTimeMillis(),
    dayStartHour: Int = 0,
): Boolean {
    if (!task.isRepeating) return true

    // Takes the latest of the comma-separated history entries and completedDate; unparsable
    // entries are skipped, and no completions at all means recording is allowed.
    val lastCompletionInCurrentRecurrence = (
        task.completionHistory
            .split(",")
            .mapNotNull { it.trim().toLongOrNull() } + listOfNotNull(task.completedDate)
        ).maxOrNull()
        ?: return true

    val zoneId = ZoneId.systemDefault()
    // An interval of zero or less is treated as one.
    val interval = task.recurrenceInterval.takeIf { it > 0 } ?: 1
    if (task.recurrenceFrequency.equals("daily", ignoreCase = true)) {
        val boundaryOffsetHours = dayStartHour.coerceIn(0, 23).toLong()
        // Shifting back by dayStartHour makes, say, 02:00 with dayStartHour 4 count as the
        // previous day.
        fun Instant.appToday(): LocalDate = atZone(zoneId).minusHours(boundaryOffsetHours).toLocalDate()

        return ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(lastCompletionInCurrentRecurrence).appToday(),
            Instant.ofEpochMilli(nowMillis).appToday(),
        ) >= interval
    }
    val lastDateTime = Instant.ofEpochMilli(lastCompletionInCurrentRecurrence)
        .atZone(zoneId)
        .toLocalDateTime()
    val nowDateTime = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDateTime()
    // Unknown frequencies fall back to days, but compare exact times rather than calendar days as
    // the daily branch does.
    val recurrenceMinimumDate = when (task.recurrenceFrequency.lowercase(Locale.ROOT)) {
        "weekly" -> lastDateTime.plusWeeks(interval.toLong())
        "monthly" -> lastDateTime.plusMonths(interval.toLong())
        "yearly" -> lastDateTime.plusYears(interval.toLong())
        else -> lastDateTime.plusDays(interval.toLong())
    }
    return !nowDateTime.isBefore(recurrenceMinimumDate)
}
