package com.jalnodor.anchor.ui.screen

/**
 * Calculate the next occurrence time for a recurring task
 */
private fun calculateNextRecurringTime(
    task: com.jalnodor.anchor.domain.model.Task,
    currentTime: Long
): Long {
    // Only reminderTime is used as the base for recurring reminders
    val lastReminderTime = task.reminderTime ?: return currentTime
    
    // If the original reminder time hasn't passed yet, use it
    if (lastReminderTime > currentTime) {
        return lastReminderTime
    }
    
    // Convert to LocalDateTime for easier manipulation
    var nextTime = java.time.Instant.ofEpochMilli(lastReminderTime)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDateTime()
    
    // Get the recurrence interval (default to 1 if not positive)
    val interval = if (task.recurrenceInterval > 0) task.recurrenceInterval else 1
    
    // Advance by the interval one at a time until we reach a future time
    while (nextTime.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() <= currentTime) {
        // Frequency matching ignores case, and a null or unknown frequency advances daily.
        // Stepping the local wall-clock time keeps the same hour of day across daylight-saving
        // changes.
        nextTime = when (task.recurrenceFrequency?.lowercase() ?: "daily") {
            "daily" -> nextTime.plusDays(interval.toLong())
            "weekly" -> nextTime.plusWeeks(interval.toLong())
            "monthly" -> nextTime.plusMonths(interval.toLong())
            "yearly" -> nextTime.plusYears(interval.toLong())
            else -> nextTime.plusDays(interval.toLong())
        }
    }
    
    // The loop exits only once the time is strictly after currentTime.
    return nextTime
        .atZone(java.time.ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
}

internal fun formatIntervalMinutes(minutes: Int): String {
    // Hours are truncated, so 90 becomes "1h" and 119 becomes "1h".
    return if (minutes < 60) {
        "$minutes min"
    } else {
        "${minutes / 60}h"
    }
}
