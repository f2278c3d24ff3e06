/*
 * Converts a RecurrencePattern to and from a single comma-separated string, and an Int list to and
 * from comma-joined text, so Room can store both in text columns. Each reader splits by the same
 * separators and field order its writer uses, so a change to one side must be matched on the
 * other.
 */
package com.jalnodor.anchor.data.database

import com.jalnodor.anchor.domain.model.DayOfWeek
import com.jalnodor.anchor.domain.model.RecurrenceFrequency
import com.jalnodor.anchor.domain.model.RecurrencePattern

/**
 * Type converter to handle complex objects
 */
class TypeConverter {

    // List fields use ";" inside the comma-separated record so they stay in one field
    @androidx.room.TypeConverter
    fun fromRecurrencePattern(pattern: RecurrencePattern?): String? {
        // Fields go in a fixed order: frequency name, interval, day-of-week names, days of month,
        // end date and occurrence limit. A null end date or limit is written as the text "null",
        // which toLongOrNull and toIntOrNull read back as null. Days of month [1, 15] become
        // "1;15".
        return pattern?.let {
            "${it.frequency.name},${it.interval},${it.daysOfWeek.joinToString(";") { day -> day.name }},${it.daysOfMonth.joinToString(";")},${it.endDate},${it.occurrenceLimit}"
        }
    }

    @androidx.room.TypeConverter
    fun toRecurrencePattern(value: String?): RecurrencePattern? {
        return value?.let {
            val parts = it.split(",")
            // Text with fewer than two fields gives null rather than a pattern. A frequency name
            // that is not a constant, or an interval that is not a number, throws from valueOf or
            // toInt.
            if (parts.size < 2) return null

            RecurrencePattern(
                frequency = RecurrenceFrequency.valueOf(parts[0]),
                interval = parts[1].toInt(),
                daysOfWeek = if (parts.size > 2 && parts[2].isNotEmpty()) {
                    parts[2].split(";").map { day -> DayOfWeek.valueOf(day) }
                } else {
                    emptyList()
                },
                daysOfMonth = if (parts.size > 3 && parts[3].isNotEmpty()) {
                    parts[3].split(";").map { day -> day.toInt() }
                } else {
                    emptyList()
                },
                endDate = if (parts.size > 4 && parts[4].isNotEmpty()) parts[4].toLongOrNull() else null,
                occurrenceLimit = if (parts.size > 5 && parts[5].isNotEmpty()) parts[5].toIntOrNull() else null
            )
        }
    }

    @androidx.room.TypeConverter
    fun fromIntList(list: List<Int>?): String? {
        return list?.joinToString(",")
    }

    @androidx.room.TypeConverter
    fun toIntList(value: String?): List<Int> {
        // Null or blank text returns the same intervals as the AppSettings default. Blank pieces
        // are dropped, so "5,,15" gives [5, 15], but a non-numeric piece throws.
        if (value.isNullOrBlank()) return listOf(5, 15, 30, 60)
        return value.split(",")
            .filter { it.isNotBlank() }
            .map { it.toInt() }
    }
}
