package com.jalnodor.anchor.ui.screen

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.Status
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel
import java.time.LocalDateTime

/**
 * The Tasks tab: group chips, the active one-off tasks of the selected group, and the
 * "Completed (n)" section. Reorder mode moves rows by dragging; the order is stored when a drag
 * ends and when reordering is done.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskListScreen(
    viewModel: TaskViewModel,
    onAddTask: () -> Unit,
    onTaskClick: (Task) -> Unit
) {
    val tasks by viewModel.nonRecurringTasks.collectAsState()
    val allCompletedTasks by viewModel.nonRecurringCompletedTasks.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val allReminders by viewModel.allReminders.collectAsState()
    val selectedGroupId = viewModel.selectedTaskGroupId
    val use24HourFormat = settings.use24HourFormat
    // Recomputed only when settings change, like the recurring list's logical day.
    val logicalNow = remember(settings) {
        val now = LocalDateTime.now()
        if (settings.startDayAtThreeAm && now.hour < 3) now.minusDays(1) else now
    }
    val reorderMode = remember { mutableStateOf(false) }
    val editableActiveTasks = remember { mutableStateOf(emptyList<Task>()) }
    val completedSectionExpanded = remember { mutableStateOf(false) }
    val showAddGroupDialog = remember { mutableStateOf(false) }
    val showManageGroupsDialog = remember { mutableStateOf(false) }
    val newGroupName = remember { mutableStateOf("") }
    val editableGroups = remember { mutableStateOf(emptyList<TaskGroup>()) }
    val editingGroupId = remember { mutableStateOf<String?>(null) }
    val editingGroupName = remember { mutableStateOf("") }

    // A first start has no group yet; this creates the Default group and selects it.
    LaunchedEffect(Unit) {
        viewModel.ensureDefaultGroup()
    }

    val defaultGroup = groups.firstOrNull { it.isDefault }
    // No selected group shows the tasks of every group.
    val activeTasks = tasks
        .filter { selectedGroupId == null || it.groupId == selectedGroupId }
        .sortedBy { it.orderIndex }
    val completedTasks = allCompletedTasks
        .filter { selectedGroupId == null || it.groupId == selectedGroupId }

    // While reordering, incoming task updates are not copied into editableActiveTasks, so a
    // database emission cannot undo the user's unsaved moves.
    LaunchedEffect(activeTasks, reorderMode.value) {
        if (!reorderMode.value) {
            editableActiveTasks.value = activeTasks
        }
    }

    val onSelectGroup: (String?) -> Unit = { groupId -> viewModel.setSelectedTaskGroup(groupId) }
    val onDeleteGroup: (TaskGroup) -> Unit = { group -> viewModel.deleteGroup(group) }
    val onRenameGroup: (TaskGroup, String) -> Unit = { group, name ->
        viewModel.updateGroup(group.copy(name = name))
    }
    // Ticking sets the completion time and status; unticking clears them, so the task moves
    // between the active list and "Completed (n)".
    val onToggleTask: (Task) -> Unit = { task ->
        val now = System.currentTimeMillis()
        viewModel.updateTask(
            task.copy(
                completedDate = if (task.isCompleted) null else now,
                isCompleted = !task.isCompleted,
                status = if (task.isCompleted) Status.ACTIVE else Status.COMPLETED
            )
        )
    }
    val onSaveOrder: (List<String>) -> Unit = { orderedTaskIds ->
        viewModel.saveNonRecurringTaskOrder(orderedTaskIds)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tasks") },
                actions = {
                    IconButton(
                        onClick = {
                            // Leaving reorder mode stores the order shown.
                            if (reorderMode.value) {
                                SaveTaskOrderAction(onSaveOrder, editableActiveTasks)()
                            }
                            reorderMode.value = !reorderMode.value
                        }
                    ) {
                        // Only the content description changes with the mode; the SwapVert image stays the same in
                        // both states.
                        Icon(
                            imageVector = Icons.Default.SwapVert,
                            contentDescription = if (readReorderMode(reorderMode)) {
                                "Done reordering"
                            } else {
                                "Reorder tasks"
                            }
                        )
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onAddTask,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add Task")
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            TaskGroupFilterRow(
                defaultGroup = defaultGroup,
                visibleGroups = groups,
                editableGroups = editableGroups,
                selectedGroupId = selectedGroupId,
                onSelectGroup = onSelectGroup,
                showAddGroupDialog = showAddGroupDialog,
                showManageGroupsDialog = showManageGroupsDialog
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                activeTaskItems(
                    tasks = if (reorderMode.value) editableActiveTasks.value else activeTasks,
                    allReminders = allReminders,
                    categories = categories,
                    groups = groups,
                    logicalNow = logicalNow,
                    use24HourFormat = use24HourFormat,
                    onToggleTask = onToggleTask,
                    onEditTask = onTaskClick,
                    editableActiveTasks = editableActiveTasks,
                    onSaveOrder = { ordered -> onSaveOrder(ordered.map { it.uuid }) },
                    reorderMode = reorderMode,
                )
                item(key = "completed_header") {
                    CompletedTasksHeader(completedTasks, completedSectionExpanded)
                }
                if (completedSectionExpanded.value) {
                    // Keys are prefixed so a task can never share a key with an active row.
                    items(
                        count = completedTasks.size,
                        key = { index -> "completed_${completedTasks[index].uuid}" },
                        contentType = TaskListItemsContentType(NullContentType, completedTasks),
                    ) { index ->
                        // Index must be within items, or this throws.
                        val task = completedTasks[index]
                        // Earliest reminder of this task that has not fired yet
                        val reminder = allReminders
                            .filter { it.taskId == task.uuid && !it.isNotified }
                            .minByOrNull { it.notificationTime }
                        // Reminder is null when the task has none pending, such as all reminders already notified.
                        TaskItem(task, categories, groups, logicalNow, reminder, use24HourFormat, onToggleTask, onTaskClick)
                    }
                }
            }
        }
    }

    if (showAddGroupDialog.value) {
        val closeAddGroupDialog = {
            newGroupName.value = ""
            showAddGroupDialog.value = false
        }
        AlertDialog(
            onDismissRequest = closeAddGroupDialog,
            title = { Text("Add group") },
            text = {
                OutlinedTextField(
                    value = newGroupName.value,
                    onValueChange = { newGroupName.value = it },
                    label = { Text("Group name") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // New groups go after the existing ones.
                        viewModel.addGroup(
                            TaskGroup(
                                name = newGroupName.value.trim(),
                                orderIndex = (groups.maxOfOrNull { it.orderIndex } ?: -1) + 1
                            )
                        )
                        closeAddGroupDialog()
                    },
                    enabled = newGroupName.value.isNotBlank()
                ) {
                    Text("Add")
                }
            },
            dismissButton = {
                TextButton(onClick = closeAddGroupDialog) {
                    Text("Cancel")
                }
            }
        )
    }

    if (showManageGroupsDialog.value) {
        // Renames and deletions are stored at once; the new order is stored by Done.
        val closeManageGroupsDialog = {
            setEditingGroupId(editingGroupId, null)
            setEditingGroupName(editingGroupName, "")
            showManageGroupsDialog.value = false
        }
        AlertDialog(
            onDismissRequest = closeManageGroupsDialog,
            icon = ManageGroupsDialogIcon,
            title = { Text("Manage groups") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val items = getEditableGroups(editableGroups)
                    items(
                        count = items.size,
                        key = ItemKeyAt({ it.uuid }, items),
                        contentType = ItemContentTypeAt({ null }, items),
                    ) { i ->
                        // Index must be within items; the lazy list only asks for indices below its item
                        // count.
                        val group = items[i]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateItem(
                                    placementSpec = tween(durationMillis = 200)
                                ),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                            ),
                            content = GroupCardContent(
                                group,
                                editableGroups,
                                onDeleteGroup,
                                selectedGroupId,
                                onSelectGroup,
                                defaultGroup,
                                editingGroupId,
                                editingGroupName,
                                onRenameGroup
                            )
                        )
                    }
                    item(key = "minimum_groups_notice") {
                        // Also shows on an empty list, since the check is at most one group.
                        if (getEditableGroups(editableGroups).size <= 1) {
                            Text(
                                text = "At least one group is required.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.saveGroupOrder(getEditableGroups(editableGroups).map { it.uuid })
                        closeManageGroupsDialog()
                    }
                ) {
                    Text("Done")
                }
            }
        )
    }
}

/**
 * Body of one group card in the manage dialog: the drag handle, the name with rename and delete
 * buttons, or the name field while this group is being renamed.
 */
private fun GroupCardContent(
    group: TaskGroup,
    editableGroups: MutableState<List<TaskGroup>>,
    onDeleteGroup: (TaskGroup) -> Unit,
    selectedGroupId: String?,
    onSelectGroup: (String?) -> Unit,
    defaultGroup: TaskGroup?,
    editingGroupId: MutableState<String?>,
    editingGroupName: MutableState<String>,
    onRenameGroup: (TaskGroup, String) -> Unit
): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (editingGroupId.value == group.uuid) {
            OutlinedTextField(
                value = editingGroupName.value,
                onValueChange = EditingGroupNameChange(editingGroupName),
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            IconButton(
                onClick = RenameGroupConfirm(onRenameGroup, group, editingGroupName, editableGroups, editingGroupId),
                enabled = editingGroupName.value.isNotBlank()
            ) {
                Icon(Icons.Default.Check, contentDescription = "Save group name")
            }
        } else {
            Icon(
                Icons.Default.DragHandle,
                contentDescription = "Drag to reorder group",
                modifier = Modifier.pointerInput(group.uuid) {
                    detectGroupReorderDrag(editableGroups, group)
                }
            )
            Text(
                text = group.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            IconButton(onClick = EditGroupAction(group, editingGroupId, editingGroupName)) {
                Icon(Icons.Default.Edit, contentDescription = "Rename group")
            }
            IconButton(
                onClick = DeleteGroupAction(
                    onDeleteGroup,
                    group,
                    selectedGroupId,
                    onSelectGroup,
                    defaultGroup,
                    editableGroups
                )
            ) {
                Icon(Icons.Default.Delete, contentDescription = "Delete group")
            }
        }
    }
}

/**
 * Reads the expanded flag during composition and layer drawing, so toggling it updates both the
 * label and the rotation.
 */
@Composable
internal fun CompletedExpandIcon(
    completedSectionExpanded: MutableState<Boolean>
) {
    Icon(
        Icons.Default.KeyboardArrowDown,
        contentDescription = if (completedSectionExpanded.value) "Collapse" else "Expand",
        modifier = Modifier
            .graphicsLayer {
                // The arrow points down when expanded and is turned 90 degrees to point right
                // when collapsed.
                rotationZ = if (completedSectionExpanded.value) 0f else -90f
            },
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// State accessors of the screen's state holders, as the group and reorder callbacks use them.
internal fun getEditableGroups(editableGroups: MutableState<List<TaskGroup>>): List<TaskGroup> = editableGroups.value

internal fun setEditableGroups(editableGroups: MutableState<List<TaskGroup>>, value: List<TaskGroup>) {
    editableGroups.value = value
}

internal fun setEditingGroupId(editingGroupId: MutableState<String?>, value: String?) {
    editingGroupId.value = value
}

internal fun setEditingGroupName(editingGroupName: MutableState<String>, value: String) {
    editingGroupName.value = value
}

internal fun readReorderMode(reorderMode: MutableState<Boolean>): Boolean = reorderMode.value
