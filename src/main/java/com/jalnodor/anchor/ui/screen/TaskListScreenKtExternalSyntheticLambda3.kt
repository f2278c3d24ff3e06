package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.Composer
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import java.time.LocalDateTime

/**
 * Holds every value the task list content needs so the composable can be invoked later as a
 * (Composer, Int) function. The changed fields carry Compose change flags and are passed through
 * unchanged.
 */
internal class TaskListScreenKtExternalSyntheticLambda3(
    private val tasks: List<Task>,
    private val completedTasks: List<Task>,
    private val groups: List<TaskGroup>,
    private val editableGroups: List<TaskGroup>,
    private val selectedGroupId: String,
    private val now: LocalDateTime,
    private val filteredTasks: List<Task>,
    private val isEditing: Boolean,
    private val onTaskClick: (Task) -> Unit,
    private val onGroupSelect: (String) -> Unit,
    private val onDragByRows: (Task, Int) -> Unit,
    private val onTaskToggle: (Task) -> Unit,
    private val onDeleteGroup: (TaskGroup) -> Unit,
    private val onAddTask: () -> Unit,
    private val onSelectGroup: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onEditTask: (Task) -> Unit,
    private val onSaveGroup: (TaskGroup) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * Forwards the captured values plus the composer and its flags to taskListScreenLambda3; the
     * argument order here must match that function's parameters.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        taskListScreenLambda3(
            tasks = tasks,
            completedTasks = completedTasks,
            groups = groups,
            editableGroups = editableGroups,
            selectedGroupId = selectedGroupId,
            now = now,
            filteredTasks = filteredTasks,
            isEditing = isEditing,
            onTaskClick = onTaskClick,
            onGroupSelect = onGroupSelect,
            onDragByRows = onDragByRows,
            onTaskToggle = onTaskToggle,
            onDeleteGroup = onDeleteGroup,
            onAddTask = onAddTask,
            onSelectGroup = onSelectGroup,
            onDismiss = onDismiss,
            onEditTask = onEditTask,
            onSaveGroup = onSaveGroup,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            p1 = p1,
            p2 = p2,
        )
    }
}
