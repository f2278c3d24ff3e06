/*
 * Defines the Room row for a task category in task_categories, optionally tied to a group, with a
 * hex color string, a display order and an archived flag.
 */
package com.jalnodor.anchor.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "task_categories")
data class TaskCategory(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val uuid: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "group_id")
    val groupId: String? = null,
    val name: String,
    val color: String = "#6B7280",
    val orderIndex: Int = 0,
    @ColumnInfo(name = "is_archived")
    val isArchived: Boolean = false,
    val createdDate: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Builds the "Uncategorized" category for the given group at order 0. Each call gets a
         * fresh uuid, so repeated calls create distinct rows.
         */
        fun createDefault(groupId: String) = TaskCategory(
            groupId = groupId,
            name = "Uncategorized",
            color = "#6B7280",
            orderIndex = 0,
            isArchived = false
        )
    }
}
