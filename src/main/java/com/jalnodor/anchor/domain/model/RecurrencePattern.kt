package com.jalnodor.anchor.domain.model

/**
 * Recurrence pattern for repeating tasks
 */
data class RecurrencePattern(
    val frequency: RecurrenceFrequency = RecurrenceFrequency.DAILY,
    val interval: Int = 1, // Every N days/weeks/months/years
    val daysOfWeek: List<DayOfWeek> = emptyList(), // For weekly recurrence
    val daysOfMonth: List<Int> = emptyList(), // For monthly recurrence
    val endDate: Long? = null, // Optional end date
    val occurrenceLimit: Int? = null // Optional limit on number of occurrences
) {
    companion object {
        /**
         * Create a recurrence pattern for daily tasks
         */
        fun createDaily(interval: Int = 1): RecurrencePattern {
            // Day lists stay empty for daily patterns.
            return RecurrencePattern(
                frequency = RecurrenceFrequency.DAILY,
                interval = interval
            )
        }

        /**
         * Create a recurrence pattern for weekly tasks
         */
        fun createWeekly(
            days: List<DayOfWeek>,
            interval: Int = 1
        ): RecurrencePattern {
            // Days are stored as given; an empty or duplicate list is not rejected here.
            return RecurrencePattern(
                frequency = RecurrenceFrequency.WEEKLY,
                interval = interval,
                daysOfWeek = days
            )
        }

        /**
         * Create a recurrence pattern for monthly tasks
         */
        fun createMonthly(
            day: Int,
            interval: Int = 1
        ): RecurrencePattern {
            // Only one day of month is set; the day value is not range-checked, so 0 or 31 pass
            // through unchanged.
            return RecurrencePattern(
                frequency = RecurrenceFrequency.MONTHLY,
                interval = interval,
                daysOfMonth = listOf(day)
            )
        }
    }
}
