/*
 * Defines the Room row stored in the tasks table, with due, completion, priority, recurrence,
 * reminder, ordering and status data held as flat columns. Several properties map to column names
 * that differ from their own, and the recurrence column is derived from isRepeating and
 * recurrenceFrequency rather than set directly.
 */
package com.jalnodor.anchor.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The defaults for uuid, createdDate and updatedAt are evaluated for each instance, so every Task
 * built without them gets a new random id and the current time in milliseconds. copy() keeps the
 * existing values unless new ones are passed.
 */
@Entity(tableName = "tasks")
data class Task(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val uuid: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    @ColumnInfo(name = "group_id")
    val groupId: String? = null,
    @ColumnInfo(name = "category_id")
    val categoryId: String? = "",
    @ColumnInfo(name = "due_by")
    val dueDate: Long? = null,
    @ColumnInfo(name = "completed_on")
    val completedDate: Long? = null,
    val createdDate: Long = System.currentTimeMillis(),
    val priority: Priority = Priority.MEDIUM,
    val isCompleted: Boolean = false,
    val isRepeating: Boolean = false,
    val recurrenceFrequency: String = "none",
    val recurrenceInterval: Int = 1,
    val recurrenceDaysOfWeek: String = "",
    val recurrenceDaysOfMonth: String = "",
    val recurrenceEndDate: Long? = null,
    val recurrenceOccurrenceLimit: Int? = null,
    val remindersEnabled: Boolean = false,
    @ColumnInfo(name = "reminder")
    val reminderTime: Long? = null,
    val isImportantReminder: Boolean = false,
    @ColumnInfo(name = "order_index")
    val orderIndex: Int = 0,
    val status: Status = Status.ACTIVE,
    val completionHistory: String = "",
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** Stored so that queries tell one-off tasks (NULL) from recurring ones: the frequency of a recurring task. */
    @ColumnInfo(name = "recurrence")
    var recurrence: String? = null
        get() = if (isRepeating) recurrenceFrequency else null

    companion object {
         /**
          * Each call yields a task with a blank title, an empty-string groupId rather than null,
          * and a fresh uuid.
          */
         fun createEmpty() = Task(title = "", groupId = "", priority = Priority.MEDIUM, isCompleted = false, isRepeating = false, remindersEnabled = false, isImportantReminder = false, orderIndex = 0)
    }
}
