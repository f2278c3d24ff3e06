package com.jalnodor.anchor.domain.model

/**
 * Frequency types for task recurrence
 */
enum class RecurrenceFrequency {
    /**
     * interval counts units of this frequency, e.g. WEEKLY with interval 2 means every other week.
     */
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY
}
