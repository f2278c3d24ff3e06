package com.jalnodor.anchor.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.scheduler.NotificationScheduler
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * ViewModel for task list management.
 */
class TaskViewModel(
    val repository: TaskRepository,
    private val scheduler: NotificationScheduler,
    private val settings: StateFlow<AppSettings>
) : ViewModel() {

    // Recurring reminder scheduling
    fun setRecurringReminderPaused(task: Task, paused: Boolean) {
        // Only repeating tasks carry a recurring reminder; others are left unchanged.
        if (!task.isRepeating) return
        val updated = task.copy(recurringReminderEnabled = !paused)
        viewModelScope.launch {
            // Persists the enabled flag before scheduling or cancelling, so the stored task
            // matches the scheduler.
            repository.updateTask(updated)
            if (paused) {
                scheduler.cancelRecurringReminder(updated)
            } else {
                // Reads settings from the repository at scheduling time rather than from the
                // settings flow.
                val s = repository.getAppSettingsSync()
                scheduler.scheduleRecurringReminder(
                    task = updated,
                    importantVibrationIntervalMs = s.importantVibrationIntervalMs,
                    vibrationDurationMs = s.importantVibrationDurationMs,
                    doublePulseEnabled = s.importantDoublePulseEnabled,
                    doublePulseGapMs = s.importantDoublePulseGapMs,
                    vibrationPattern = s.vibrationPattern,
                    alarmDuration = s.alarmDuration
                )
            }
        }
    }

    // Category management
    fun addCategory(category: TaskCategory) { viewModelScope.launch { repository.insertCategory(category) } }
    fun updateCategory(category: TaskCategory) { viewModelScope.launch { repository.updateCategory(category) } }
    fun deleteCategory(category: TaskCategory) { viewModelScope.launch { repository.deleteCategory(category) } }

    fun ensureDefaultGroup() {
        viewModelScope.launch {
            val groups = repository.getAllTaskGroupsSync().sortedBy { it.orderIndex }
            if (groups.isEmpty()) {
                val group = TaskGroup(uuid = UUID.randomUUID().toString(), name = "Default", isDefault = true, orderIndex = 0)
                repository.insertGroup(group)
                // Keeps an existing selection and only fills in the new group's id when none is
                // set.
                if (selectedTaskGroupId == null) setSelectedTaskGroupId(group.uuid)
                return@launch
            }
            if (groups.none { it.isDefault }) {
                val fallback = groups.first().copy(isDefault = true)
                repository.updateGroup(fallback)
            }
            // Uses the pre-update snapshot, so when no group was flagged default this picks the
            // first by orderIndex, the same group just marked default above.
            val defaultGroup = groups.firstOrNull { it.isDefault } ?: groups.first()
            // Reselects when nothing is selected or the stored id no longer matches any existing
            // group.
            if (selectedTaskGroupId == null || groups.none { it.uuid == selectedTaskGroupId }) {
                setSelectedTaskGroupId(defaultGroup.uuid)
            }
        }
    }

    fun addGroup(group: TaskGroup) { viewModelScope.launch { repository.insertGroup(group) } }
    fun updateGroup(group: TaskGroup) { viewModelScope.launch { repository.updateGroup(group) } }

    fun saveGroupOrder(orderedGroupIds: List<String>) {
        viewModelScope.launch {
            val groupsById = repository.getAllTaskGroupsSync().associateBy { it.uuid }
            // Each id's list position becomes its orderIndex; unknown ids are skipped, so index
            // gaps appear, e.g. ["a","x","b"] with no "x" gives a=0, b=2.
            val reordered = orderedGroupIds.mapIndexedNotNull { index, uuid ->
                groupsById[uuid]?.copy(orderIndex = index)
            }
            // Skips the write when no id matched a stored group, including an empty list.
            if (reordered.isNotEmpty()) {
                repository.updateGroups(reordered)
            }
        }
    }

}
