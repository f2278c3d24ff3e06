/*
 * Holds one backup snapshot of the task data and app settings, tagged with a format version and a
 * creation time.
 */
package com.jalnodor.anchor.backup

import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder

/**
 * Every field has a default, so BackupData() is an empty snapshot stamped with the moment it was
 * constructed.
 */
data class BackupData(
    val version: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val groups: List<TaskGroup> = emptyList(),
    val tasks: List<Task> = emptyList(),
    val categories: List<TaskCategory> = emptyList(),
    val reminders: List<TaskReminder> = emptyList(),
    val settings: AppSettings = AppSettings()
)
