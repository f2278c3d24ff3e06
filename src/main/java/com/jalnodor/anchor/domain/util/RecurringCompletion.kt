/*
 * Judges recurring-task cadence from a comma-separated completion history plus the last completed
 * date, read as epoch milliseconds in the system default zone, with days optionally starting at a
 * given hour; it also steps reminder times forward.
 */
package com.jalnodor.anchor.domain.util

import com.jalnodor.anchor.domain.model.Task
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** False when this recurring completion is a cadence no-op. */
fun shouldRecordRecurringCompletion(
    task: Task,
    nowMillis: Long = System.currentTimeMillis(),
    dayStartHour: Int = 0,
): Boolean {
    if (!task.isRepeating) return true

    // The newest parseable timestamp counts as the last completion; non-numeric entries are
    // skipped, and with none left the completion is recorded.
    val lastCompletionInCurrentRecurrence = (
        task.completionHistory
            .split(",")
            .mapNotNull { it.trim().toLongOrNull() } + listOfNotNull(task.completedDate)
        ).maxOrNull()
        ?: return true

    val zoneId = ZoneId.systemDefault()
    val interval = task.recurrenceInterval.takeIf { it > 0 } ?: 1
    if (task.recurrenceFrequency.equals("daily", ignoreCase = true)) {
        // Daily cadence compares logical days: with dayStartHour 4, a completion at 02:00 on the
        // 10th counts as the 9th, so 05:00 on the 10th is one day later and meets an interval of
        // 1.
        val boundaryOffsetHours = dayStartHour.coerceIn(0, 23).toLong()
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
    // Other cadences add the interval to the exact last completion time, without the day-start
    // shift, and unknown frequencies count in days.
    val recurrenceMinimumDate = when (task.recurrenceFrequency.lowercase(Locale.ROOT)) {
        "weekly" -> lastDateTime.plusWeeks(interval.toLong())
        "monthly" -> lastDateTime.plusMonths(interval.toLong())
        "yearly" -> lastDateTime.plusYears(interval.toLong())
        else -> lastDateTime.plusDays(interval.toLong())
    }
    return !nowDateTime.isBefore(recurrenceMinimumDate)
}

/**
 * Ignores isRepeating and matches any completion, not just the newest, against today's shifted
 * date; an empty history gives false.
 */
fun hasCompletionInCurrentLogicalDay(task: Task, nowMillis: Long, dayStartHour: Int): Boolean {
    val boundary = dayStartHour.coerceIn(0, 23).toLong()
    val zone = ZoneId.systemDefault()
    val completionMillis = task.completionHistory
        .split(",")
        .mapNotNull { it.trim().toLongOrNull() }
        .plus(listOfNotNull(task.completedDate))
    if (completionMillis.isEmpty()) return false
    val currentDay = Instant.ofEpochMilli(nowMillis)
        .atZone(zone)
        .minusHours(boundary)
        .toLocalDate()
    return completionMillis.any { completedAt ->
        Instant.ofEpochMilli(completedAt)
            .atZone(zone)
            .minusHours(boundary)
            .toLocalDate() == currentDay
    }
}

fun advanceRecurringReminder(
    currentReminderTime: Long,
    frequency: String,
    interval: Int
): Long {
    val step = if (interval > 0) interval else 1
    return Calendar.getInstance(TimeZone.getDefault()).apply {
        timeInMillis = currentReminderTime
        // A non-positive interval steps by 1 and unknown frequencies step daily; Calendar clamps
        // the day, so January 31 plus one month lands at the end of February.
        when (frequency.lowercase()) {
            "daily" -> add(Calendar.DAY_OF_MONTH, step)
            "weekly" -> add(Calendar.DAY_OF_MONTH, step * 7)
            "monthly" -> add(Calendar.MONTH, step)
            "yearly" -> add(Calendar.YEAR, step)
            else -> add(Calendar.DAY_OF_MONTH, step)
        }
    }.timeInMillis
}
