package com.jalnodor.anchor.domain.util

import com.jalnodor.anchor.domain.model.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

/** The day-boundary and history rules behind completing a recurring task. */
class RecurringCompletionTest {
    private fun millis(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun task(frequency: String, history: String, interval: Int = 1) =
        Task(title = "t", isRepeating = true, recurrenceFrequency = frequency, recurrenceInterval = interval, completionHistory = history)

    @Test
    fun dailyCompletionIsRecordedOncePerLogicalDayWithStartDayAtThreeAm() {
        // Done at 02:30 on the 10th: with the day starting at 03:00 that still belongs to the 9th.
        val daily = task("Daily", "junk, ${millis("2024-03-10T02:30")}")
        val now = millis("2024-03-10T03:10")
        assertTrue(shouldRecordRecurringCompletion(daily, now, 3))
        assertFalse(hasCompletionInCurrentLogicalDay(daily, now, 3))
        // With midnight as the boundary both times are the same day.
        assertFalse(shouldRecordRecurringCompletion(daily, now, 0))
        assertTrue(hasCompletionInCurrentLogicalDay(daily, now, 0))
        // An empty history always records, and nothing counts for today.
        assertTrue(shouldRecordRecurringCompletion(task("Daily", ""), now, 3))
        assertFalse(hasCompletionInCurrentLogicalDay(task("Daily", ""), now, 3))
    }

    @Test
    fun weeklyCompletionWaitsForTheWholeInterval() {
        val weekly = task("Weekly", "${millis("2024-03-01T09:00")}", interval = 2)
        assertFalse(shouldRecordRecurringCompletion(weekly, millis("2024-03-15T08:59"), 0))
        assertTrue(shouldRecordRecurringCompletion(weekly, millis("2024-03-15T09:00"), 0))
    }

    @Test
    fun reminderAdvancesByFrequencyAndInterval() {
        val start = millis("2024-01-31T18:00")
        assertEquals(millis("2024-02-01T18:00"), advanceRecurringReminder(start, "Daily", 0))
        assertEquals(millis("2024-02-14T18:00"), advanceRecurringReminder(start, "weekly", 2))
        assertEquals(millis("2024-02-29T18:00"), advanceRecurringReminder(start, "Monthly", 1))
        assertEquals(millis("2025-01-31T18:00"), advanceRecurringReminder(start, "yearly", 1))
    }
}
