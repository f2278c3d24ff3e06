package com.jalnodor.anchor.domain.model

import java.util.UUID

/**
 * Each default is evaluated per construction, so every Task gets a fresh random uuid and a
 * createdDate taken at creation time; copy() keeps both unless overridden.
 */
data class Task(
    val uuid: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    val groupId: String? = null,
    val categoryId: String? = "",
    val dueDate: Long? = null,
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
    val reminderTime: Long? = null,
    val isImportantReminder: Boolean = false,
    val orderIndex: Int = 0,
    val status: Status = Status.ACTIVE,
    val completionHistory: String = "",
) {
    companion object {
         /**
          * Uses an empty groupId rather than null, and leaves categoryId at its empty-string
          * default, so callers can distinguish an unassigned blank task from one with no group.
          */
         fun createEmpty() = Task(title = "", groupId = "", priority = Priority.MEDIUM, isCompleted = false, isRepeating = false, remindersEnabled = false, isImportantReminder = false, orderIndex = 0)
    }
}
