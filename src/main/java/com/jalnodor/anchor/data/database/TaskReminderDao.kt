/*
 * Room access to task_reminders, tied to tasks through task_id, with every list query ordered by
 * ascending reminder_time. A reminder counts as pending until markReminderNotified sets
 * is_notified. The delete methods remove rows rather than flagging them.
 */
package com.jalnodor.anchor.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalnodor.anchor.domain.model.TaskReminder

// ========================================
// TASK REMINDER DAO
// ========================================

@Dao
interface TaskReminderDao {

    @Query("SELECT * FROM task_reminders WHERE task_id = :taskId ORDER BY reminder_time ASC")
    fun getRemindersByTask(taskId: String): LiveData<List<TaskReminder>>

    @Query("SELECT * FROM task_reminders WHERE task_id = :taskId ORDER BY reminder_time ASC")
    suspend fun getRemindersByTaskSync(taskId: String): List<TaskReminder>

    /**
     * Pending means is_notified = 0 whatever reminder_time is, so past unsent reminders appear
     * alongside future ones.
     */
    @Query("SELECT * FROM task_reminders WHERE is_notified = 0 ORDER BY reminder_time ASC")
    fun getPendingReminders(): LiveData<List<TaskReminder>>

    @Query("SELECT * FROM task_reminders ORDER BY reminder_time ASC")
    fun getAllReminders(): LiveData<List<TaskReminder>>

    /**
     * Includes notified reminders too; read once.
     */
    @Query("SELECT * FROM task_reminders ORDER BY reminder_time ASC")
    suspend fun getAllRemindersSync(): List<TaskReminder>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReminder(reminder: TaskReminder): Long

    /**
     * REPLACE overwrites reminders with clashing keys; one SQLite rowid per input.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReminders(reminders: List<TaskReminder>): List<Long>

    @Update
    suspend fun updateReminder(reminder: TaskReminder): Int

    @Update
    suspend fun updateReminders(reminders: List<TaskReminder>): Int

    @Delete
    suspend fun deleteReminder(reminder: TaskReminder): Int

    @Query("DELETE FROM task_reminders WHERE id = :reminderId")
    suspend fun deleteReminderById(reminderId: String): Int

    /**
     * Returns the count removed, 0 when the task had none.
     */
    @Query("DELETE FROM task_reminders WHERE task_id = :taskId")
    suspend fun deleteRemindersByTask(taskId: String): Int

    /**
     * An unknown id changes nothing and raises no error.
     */
    @Query("UPDATE task_reminders SET is_notified = 1 WHERE id = :reminderId")
    suspend fun markReminderNotified(reminderId: String)

    /**
     * Empties the table, notified or not.
     */
    @Query("DELETE FROM task_reminders")
    suspend fun deleteAllReminders()
}
