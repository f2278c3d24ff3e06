/*
 * Room access to task_groups. Ordered reads sort by order_index then name, except getActiveGroups,
 * which sorts by name alone. The default group is whichever row has is_default = 1.
 * getDefaultGroup returns one such row if several are set.
 */
package com.jalnodor.anchor.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalnodor.anchor.domain.model.TaskGroup

@Dao
interface TaskGroupDao {

    @Query("SELECT * FROM task_groups WHERE is_archived = 0 ORDER BY order_index ASC, name ASC")
    fun getAllGroups(): LiveData<List<TaskGroup>>

    /**
     * Includes archived groups, unlike getAllGroups.
     */
    @Query("SELECT * FROM task_groups ORDER BY order_index ASC, name ASC")
    suspend fun getAllGroupsSync(): List<TaskGroup>

    @Query("SELECT * FROM task_groups WHERE id = :groupId LIMIT 1")
    fun getGroupById(groupId: String): LiveData<TaskGroup?>

    @Query("SELECT * FROM task_groups WHERE id = :groupId LIMIT 1")
    suspend fun getGroupByIdSync(groupId: String): TaskGroup?

    @Query("SELECT * FROM task_groups WHERE is_default = 1 LIMIT 1")
    fun getDefaultGroup(): LiveData<TaskGroup?>

    /**
     * Counts unarchived groups; getGroupCount counts all of them.
     */
    @Query("SELECT COUNT(*) FROM task_groups WHERE is_archived = 0")
    suspend fun getActiveGroupCount(): Int

    @Query("SELECT * FROM task_groups WHERE is_archived = 0 ORDER BY name ASC")
    fun getActiveGroups(): LiveData<List<TaskGroup>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: TaskGroup): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<TaskGroup>): List<Long>

    @Update
    suspend fun updateGroup(group: TaskGroup): Int

    @Update
    suspend fun updateGroups(groups: List<TaskGroup>): Int

    @Delete
    suspend fun deleteGroup(group: TaskGroup): Int

    @Query("DELETE FROM task_groups WHERE id = :groupId")
    suspend fun deleteGroupById(groupId: String): Int

    @Query("SELECT COUNT(*) FROM task_groups")
    suspend fun getGroupCount(): Int

    /**
     * Clears the flag on every group; setDefaultGroup does not clear the others itself, so run
     * this first to leave a single default.
     */
    @Query("UPDATE task_groups SET is_default = 0")
    suspend fun clearDefaultGroup()

    /**
     * An unknown id changes no row.
     */
    @Query("UPDATE task_groups SET is_default = 1 WHERE id = :groupId")
    suspend fun setDefaultGroup(groupId: String)

    // Manual cleanup method
    @Query("DELETE FROM task_groups")
    suspend fun deleteAllGroups()
}
