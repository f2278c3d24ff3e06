package com.jalnodor.anchor.domain.model

/**
 * Day of week for weekly recurrence pattern
 */
enum class DayOfWeek {
    /**
     * Order starts at SUNDAY, so ordinal 0 is Sunday, not Monday.
     */
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
