package com.jalnodor.anchor.domain.model

import java.util.UUID

/**
 * A fresh random uuid and the current time are assigned on every construction that omits them, so
 * copies made with copy() keep the original values.
 */
data class TaskGroup(
    val uuid: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val isDefault: Boolean = false,
    val color: String = "#3B82F6",
    val icon: String = "folder",
    val orderIndex: Int = 0,
    val isArchived: Boolean = false,
    val createdDate: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Each call builds a new group with a new uuid; callers needing one stable default group
         * must store and reuse it.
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
