/*
 * Room entity for the task_groups table, where each row's id defaults to a random UUID string and
 * its creation time to the moment the object is built.
 */
package com.jalnodor.anchor.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "task_groups")
data class TaskGroup(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val uuid: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    @ColumnInfo(name = "is_default")
    val isDefault: Boolean = false,
    val color: String = "#3B82F6",
    val icon: String = "folder",
    @ColumnInfo(name = "order_index")
    val orderIndex: Int = 0,
    @ColumnInfo(name = "is_archived")
    val isArchived: Boolean = false,
    val createdDate: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Each call yields a distinct id, so two calls produce two separate groups, both flagged
         * isDefault.
         */
        fun createDefault(): TaskGroup {
            return TaskGroup(
                name = "Default",
                description = "Default task group",
                isDefault = true
            )
        }
    }
}
