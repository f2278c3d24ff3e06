/*
 * Room access to task_categories. Every list read hides archived categories and sorts by name,
 * while lookups by id still see them. Archiving only flips is_archived and keeps the row; the
 * delete methods remove rows outright. LiveData reads re-emit on table changes, Sync variants read
 * once.
 */
package com.jalnodor.anchor.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalnodor.anchor.domain.model.TaskCategory

// ========================================
// TASK CATEGORY DAO
// ========================================

@Dao
interface TaskCategoryDao {

    /**
     * Only unarchived categories, alphabetical.
     */
    @Query("SELECT * FROM task_categories WHERE is_archived = 0 ORDER BY name ASC")
    fun getAllCategories(): LiveData<List<TaskCategory>>

    @Query("SELECT * FROM task_categories WHERE is_archived = 0 ORDER BY name ASC")
    suspend fun getAllCategoriesSync(): List<TaskCategory>

    @Query("SELECT * FROM task_categories WHERE group_id = :groupId AND is_archived = 0 ORDER BY name ASC")
    fun getCategoriesByGroup(groupId: String): LiveData<List<TaskCategory>>

    @Query("SELECT * FROM task_categories WHERE group_id = :groupId AND is_archived = 0 ORDER BY name ASC")
    suspend fun getCategoriesByGroupSync(groupId: String): List<TaskCategory>

    /**
     * No is_archived filter, so an archived category is still found by id; null when absent.
     */
    @Query("SELECT * FROM task_categories WHERE id = :categoryId")
    fun getCategoryById(categoryId: String): LiveData<TaskCategory?>

    @Query("SELECT * FROM task_categories WHERE id = :categoryId")
    suspend fun getCategoryByIdSync(categoryId: String): TaskCategory?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(category: TaskCategory): Long

    /**
     * REPLACE overwrites rows with clashing keys rather than aborting the batch; one rowid per
     * input, in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<TaskCategory>): List<Long>

    /**
     * The row is matched by primary key; returns the number of rows changed.
     */
    @Update
    suspend fun updateCategory(category: TaskCategory): Int

    @Update
    suspend fun updateCategories(categories: List<TaskCategory>): Int

    // Archive category (soft delete)
    @Query("UPDATE task_categories SET is_archived = :isArchived WHERE id = :categoryId")
    suspend fun archiveCategory(categoryId: String, isArchived: Boolean = true)

    // Hard delete - use with caution
    @Delete
    suspend fun deleteCategory(category: TaskCategory): Int

    /**
     * Returns 0 when no category has that id.
     */
    @Query("DELETE FROM task_categories WHERE id = :categoryId")
    suspend fun deleteCategoryById(categoryId: String): Int

    /**
     * Removes every category of the group whether archived or not, and returns the count removed.
     */
    @Query("DELETE FROM task_categories WHERE group_id = :groupId")
    suspend fun deleteCategoriesByGroup(groupId: String): Int

    // Cleanup all
    @Query("DELETE FROM task_categories")
    suspend fun deleteAllCategories()
}
