package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.Composer
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import java.time.LocalDateTime

/**
 * Captures one task row's state and callbacks so the row can be composed later as a (Composer,
 * Int) function. The three changed values are Compose change flags passed through untouched.
 */
internal class TaskListScreenKtExternalSyntheticLambda5(
    private val task: Task,
    private val groups: List<TaskGroup>,
    private val editableGroups: List<TaskGroup>,
    private val now: LocalDateTime,
    private val reminder: TaskReminder?,
    private val isSelected: Boolean,
    private val onTaskClick: (Task) -> Unit,
    private val onGroupSelect: (String) -> Unit,
    private val onReminderChange: (TaskReminder) -> Unit,
    private val showReminder: Boolean,
    private val isLast: Boolean,
    private val onDragByRows: (Task, Int) -> Unit,
    private val onDragEnd: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * Delegates straight to taskListScreenLambda5 with the stored values and the composer supplied
     * at call time.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        taskListScreenLambda5(
            task = task,
            groups = groups,
            editableGroups = editableGroups,
            now = now,
            reminder = reminder,
            isSelected = isSelected,
            onTaskClick = onTaskClick,
            onGroupSelect = onGroupSelect,
            onReminderChange = onReminderChange,
            showReminder = showReminder,
            isLast = isLast,
            onDragByRows = onDragByRows,
            onDragEnd = onDragEnd,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            p1 = p1,
            p2 = p2,
        )
    }
}
