package com.jalnodor.anchor.ui.viewmodel

import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.scheduler.NotificationScheduler
import kotlinx.coroutines.launch

class TaskViewModel(
    val repository: TaskRepository,
    private val scheduler: NotificationScheduler
) : ViewModel() {

    fun deleteGroup(group: TaskGroup) {
        viewModelScope.launch {
            // The last active group is never deleted; its tasks move to a fallback group first.
            val activeGroups = repository.getAllTaskGroupsSync().filter { !it.isArchived }
            // With one or no active group there is nowhere to move the tasks, so nothing is
            // deleted.
            if (activeGroups.size <= 1) return@launch

            // The fallback is the oldest active group other than the one being deleted. Archived
            // groups never receive tasks.
            val fallback = activeGroups
                .filter { it.uuid != group.uuid }
                .sortedBy { it.createdAt }
                .firstOrNull()
                ?: return@launch

            // Tasks are reassigned before the group is deleted, so no task is left pointing at a
            // removed group.
            repository.reassignTasksToGroup(group.uuid, fallback.uuid)
            repository.deleteGroup(group)

            // If the deleted group was selected, the selection moves to the group that now holds
            // its tasks.
            if (selectedTaskGroupId == group.uuid) {
                selectedTaskGroupId = fallback.uuid
            }
        }
    }

    fun addReminder(reminder: TaskReminder) {
        viewModelScope.launch {
            try {
                // A reminder is stored only when its task already exists. Otherwise it is logged
                // and dropped, not queued for later.
                val task = repository.getTaskByIdSync(reminder.taskId)
                if (task != null) {
                    repository.insertReminder(reminder)
                } else {
                    Log.d("TaskViewModel", "Skipping addReminder: Task ${reminder.taskId} not yet persisted, skipping insert.")
                }
            } catch (e: Exception) {
                // Failures are only logged, so the caller gets no signal.
                Log.d("TaskViewModel", "Error adding reminder: ${e.message}", e)
            }
        }
    }

    fun saveOrUpdateReminder(reminder: TaskReminder) {
        viewModelScope.launch {
            try {
                val task = repository.getTaskByIdSync(reminder.taskId)
                if (task != null) {
                    // The reminder is saved before it is scheduled, so a scheduling exception
                    // leaves it saved but unscheduled. The catch below logs that case.
                    repository.insertReminder(reminder)
                    scheduler.scheduleReminder(task, reminder)
                } else {
                    Log.d("TaskViewModel", "Skipping reminder save: Task ${reminder.taskId} not yet persisted in database.")
                }
            } catch (e: Exception) {
                Log.d("TaskViewModel", "Error saving reminder: ${e.message}", e)
            }
        }
    }

    fun updateReminder(reminder: TaskReminder) {
        viewModelScope.launch { repository.updateReminder(reminder) }
    }

    fun deleteReminder(reminder: TaskReminder) {
        viewModelScope.launch { repository.deleteReminder(reminder) }
    }

    fun requestNotificationPermission() {
        val context = repository.getContext()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
        }
    }

    /**
     * Save the new order for recurring tasks.
     */
    fun saveRecurringTaskOrder(orderedTaskIds: List<String>) {
        viewModelScope.launch {
            val sanitizedIds = orderedTaskIds.distinct()
            val allTasks = repository.getAllTasksSync()
            // Indices start at 0 and count only the tasks that pass the filter. For example, three
            // matching tasks get 0, 1 and 2.
            val ordersToUpdate = allTasks
                .filter { task -> task.isRecurring && task.id in sanitizedIds }
                .mapIndexed { index, task -> task.id to index }
            
            // An empty result skips the repository write entirely.
            if (ordersToUpdate.isNotEmpty()) {
                repository.updateTaskOrders(ordersToUpdate)
            }
        }
    }

    /**
     * Save the new order for non-recurring tasks.
     */
    fun saveNonRecurringTaskOrder(orderedTaskIds: List<String>) {
        viewModelScope.launch {
            // Duplicate ids are collapsed, so each task receives at most one index.
            val sanitizedIds = orderedTaskIds.distinct()
            val allTasks = repository.getAllTasksSync()
            val ordersToUpdate = allTasks
                .filter { task -> !task.isRecurring && task.id in sanitizedIds }
                .mapIndexed { index, task -> task.id to index }
            
            if (ordersToUpdate.isNotEmpty()) {
                repository.updateTaskOrders(ordersToUpdate)
            }
        }
    }

    /**
     * Clear all completed non-recurring tasks.
     */
    fun clearCompletedNonRecurringTasks() {
        viewModelScope.launch {
            repository.deleteCompletedNonRecurringTasks()
        }
    }

    /**
     * Test notification to verify app notification functionality.
     */
    fun testNotification() {
        testNormalNotification()
    }
}
