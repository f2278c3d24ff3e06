/*
 * Room entity for the task_reminders table that links a reminder to a task through taskId and
 * keeps its firing time in the reminder_time column.
 */
package com.jalnodor.anchor.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "task_reminders")
data class TaskReminder(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val uuid: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "task_id")
    val taskId: String,
    @ColumnInfo(name = "reminder_time")
    val notificationTime: Long,
    @ColumnInfo(name = "is_notified")
    val isNotified: Boolean = false,
    val isImportant: Boolean = false,
    val createdDate: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Returns null for a task without a due date; otherwise the reminder fires offsetMinutes
         * before it, so 15 gives dueDate minus 900000 ms, and a negative offset lands after the
         * due date.
         */
        fun createForTask(task: Task, offsetMinutes: Int): TaskReminder? {
            // Create reminder for the task if it has a due date
            return task.dueDate?.let { dueDate ->
                TaskReminder(
                    taskId = task.uuid,
                    notificationTime = dueDate - 60000 * offsetMinutes,
                    isNotified = false,
                    isImportant = false
                )
            }
        }
    }
}
