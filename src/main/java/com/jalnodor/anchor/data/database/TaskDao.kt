/*
 * Room access to the tasks table. Most list queries share one ordering: dated tasks first by
 * earliest due_by, then undated ones, with order_index breaking ties. Being done is tracked two
 * ways: status filters the ACTIVE queries, while completed_on drives the completed queries, counts
 * and the mark methods. LiveData queries re-emit on table changes; suspend ones run once.
 */
package com.jalnodor.anchor.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task

@Dao
interface TaskDao {

    // ========================================
    // BASIC QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE status = 'ACTIVE' ORDER BY " +
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, order_index ASC")
    /**
     * The CASE pushes null due_by last, since SQLite sorts NULL first in ascending order; due 200,
     * due 100 and undated come out as 100, 200, undated.
     */
    fun getActiveTasks(): LiveData<List<Task>>

    @Query("SELECT * FROM tasks WHERE status = 'ACTIVE' ORDER BY " +
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, order_index ASC")
    /**
     * Same rows and order as getActiveTasks, read once.
     */
    suspend fun getActiveTasksSync(): List<Task>

    /**
     * Every task regardless of status, in no defined order.
     */
    @Query("SELECT * FROM tasks")
    suspend fun getAllTasksSync(): List<Task>

    /**
     * Compares the column with the bound Status value, whereas the other queries hardcode 'ACTIVE'
     * for the same column.
     */
    @Query("SELECT * FROM tasks WHERE status = :status ORDER BY " +
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, order_index ASC")
    fun getTasksByStatus(status: Status): LiveData<List<Task>>

    /**
     * Completed here means completed_on is set, whatever the status; newest completion first.
     */
    @Query("SELECT * FROM tasks WHERE completed_on IS NOT NULL ORDER BY completed_on DESC")
    fun getCompletedTasks(): LiveData<List<Task>>

    /**
     * recurrence IS NULL excludes repeating tasks; with no ORDER BY the row order is unspecified.
     */
    @Query("SELECT * FROM tasks WHERE status = 'ACTIVE' AND recurrence IS NULL")
    fun getNonRecurringActiveTasks(): LiveData<List<Task>>

    @Query("SELECT * FROM tasks " +
            "WHERE completed_on IS NOT NULL AND recurrence IS NULL " +
            "ORDER BY completed_on DESC")
    fun getCompletedNonRecurringTasks(): LiveData<List<Task>>

    @Query("SELECT * FROM tasks WHERE recurrence IS NOT NULL")
    suspend fun getRepeatingTasksSync(): List<Task>

    // ========================================
    // GROUP QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE group_id = :groupId ORDER BY " +
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, order_index ASC")
    fun getTasksByGroup(groupId: String): LiveData<List<Task>>

    /**
     * completed_on IS NOT NULL evaluates to 0 or 1, so open tasks sort ahead; completed due 50,
     * open due 90 and open undated come out open 90, open undated, completed 50.
     */
    @Query("SELECT * FROM tasks WHERE group_id = :groupId ORDER BY " +
            "completed_on IS NOT NULL, " + // uncompleted first
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, " + // earliest first, null last
            "order_index ASC")
    fun getTasksByGroupUncompletedFirst(groupId: String): LiveData<List<Task>>

    /**
     * Only ACTIVE tasks of the listed groups, unlike getTasksByGroup; an empty list matches
     * nothing.
     */
    @Query("SELECT * FROM tasks WHERE group_id IN (:groupIds) AND status = 'ACTIVE' ORDER BY " +
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, order_index ASC")
    fun getTasksByGroups(groupIds: List<String>): LiveData<List<Task>>

    // ========================================
    // DUE DATE QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE due_by IS NOT NULL ORDER BY due_by ASC")
    fun getTasksWithDueDates(): LiveData<List<Task>>

    /**
     * Strictly before timestamp; undated tasks never match because a NULL comparison is not true.
     */
    @Query("SELECT * FROM tasks WHERE due_by < :timestamp AND status = 'ACTIVE' ORDER BY due_by ASC")
    fun getOverdueTasks(timestamp: Long): LiveData<List<Task>>

    /**
     * BETWEEN includes both ends, so a task due exactly at endDate is returned.
     */
    @Query("SELECT * FROM tasks WHERE due_by BETWEEN :startDate AND :endDate AND status = 'ACTIVE' ORDER BY due_by ASC")
    fun getTasksInRange(startDate: Long, endDate: Long): LiveData<List<Task>>

    /**
     * Unlike getOverdueTasks, <= also takes a task due exactly at timestamp.
     */
    @Query("SELECT * FROM tasks WHERE due_by <= :timestamp AND status = 'ACTIVE' ORDER BY due_by ASC")
    fun getTasksDueBy(timestamp: Long): LiveData<List<Task>>

    // ========================================
    // CATEGORY QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE category_id IN (:categoryIds) ORDER BY " +
            "CASE WHEN due_by IS NULL THEN 1 ELSE 0 END, due_by ASC, order_index ASC")
    /**
     * Any status; tasks with a null category_id never match.
     */
    fun getTasksByCategories(categoryIds: List<String>): LiveData<List<Task>>

    // ========================================
    // REMINDER QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE reminder IS NOT NULL ORDER BY reminder ASC")
    fun getTasksWithReminders(): LiveData<List<Task>>

    // ========================================
    // RECURRENCE QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE recurrence IS NOT NULL ORDER BY due_by ASC")
    fun getRepeatingTasks(): LiveData<List<Task>>

    // ========================================
    // SINGLE TASK QUERIES
    // ========================================

    @Query("SELECT * FROM tasks WHERE id = :taskId LIMIT 1")
    fun getTaskById(taskId: String): LiveData<Task?>

    @Query("SELECT * FROM tasks WHERE id = :taskId LIMIT 1")
    suspend fun getTaskByIdSync(taskId: String): Task?

    // ========================================
    // SEARCH
    // ========================================

    @Query("SELECT * FROM tasks WHERE title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%'")
    fun searchTasks(query: String): LiveData<List<Task>>

    // ========================================
    // STATISTICS
    // ========================================

    @Query("SELECT COUNT(*) FROM tasks WHERE group_id = :groupId AND status = 'ACTIVE'")
    suspend fun getActiveTaskCount(groupId: String): Int

    /**
     * Counts by completed_on, not status, so active and completed counts need not add up to
     * getTotalTaskCount.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE group_id = :groupId AND completed_on IS NOT NULL")
    suspend fun getCompletedTaskCount(groupId: String): Int

    @Query("SELECT COUNT(*) FROM tasks WHERE group_id = :groupId")
    suspend fun getTotalTaskCount(groupId: String): Int

    // ========================================
    // TASK OPERATIONS
    // ========================================

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(task: Task): Long

    /**
     * REPLACE overwrites tasks with clashing keys; returns one SQLite rowid per input in order,
     * not task ids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTasks(tasks: List<Task>): List<Long>

    /**
     * Matches by primary key; returns 0 if the task is not stored.
     */
    @Update
    suspend fun updateTask(task: Task): Int

    @Update
    suspend fun updateTasks(tasks: List<Task>): Int

    @Delete
    suspend fun deleteTask(task: Task): Int

    @Query("DELETE FROM tasks WHERE id = :taskId")
    suspend fun deleteTaskById(taskId: String): Int

    @Query("DELETE FROM tasks WHERE group_id = :groupId")
    suspend fun deleteTasksByGroup(groupId: String): Int

    /**
     * Removes exactly the rows getCompletedNonRecurringTasks lists; repeating tasks stay even when
     * completed.
     */
    @Query("DELETE FROM tasks WHERE completed_on IS NOT NULL AND recurrence IS NULL")
    suspend fun deleteCompletedNonRecurringTasks(): Int

    @Query("DELETE FROM tasks")
    suspend fun deleteAllTasks()

    // ========================================
    // UPDATE OPERATIONS
    // ========================================

    @Query("UPDATE tasks SET completed_on = :timestamp, updated_at = :timestamp WHERE id = :taskId")
    suspend fun markTaskCompleted(taskId: String, timestamp: Long)

    /**
     * Clears completed_on only; unlike markTaskCompleted it leaves updated_at and status
     * untouched.
     */
    @Query("UPDATE tasks SET completed_on = null WHERE id = :taskId")
    suspend fun markTaskActive(taskId: String)

    /**
     * Writes one task's position; other tasks' order_index values are not shifted.
     */
    @Query("UPDATE tasks SET order_index = :orderIndex WHERE id = :taskId")
    suspend fun updateTaskOrder(taskId: String, orderIndex: Int)

    /**
     * Moves every task of oldGroupId in one statement whatever its status; updated_at is not
     * changed.
     */
    @Query("UPDATE tasks SET group_id = :newGroupId WHERE group_id = :oldGroupId")
    suspend fun reassignTasksToGroup(oldGroupId: String, newGroupId: String)
}
