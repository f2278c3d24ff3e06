/*
 * Draws a row of task group filter chips plus add and manage buttons, which all scroll together
 * horizontally. The row keeps no state of its own. Each chip shows as selected when its uuid
 * equals selectedGroupId and reports its uuid through onSelectGroup, so the caller owns the
 * selection. Both buttons only set MutableState values owned by the caller, and the manage button
 * first copies visibleGroups into editableGroups.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.TaskGroup

/**
 * When defaultGroup is null, no leading chip is drawn and the filter below keeps every visible
 * group.
 */
@Composable
internal fun TaskGroupFilterRow(
    defaultGroup: TaskGroup?,
    visibleGroups: List<TaskGroup>,
    editableGroups: MutableState<List<TaskGroup>>,
    selectedGroupId: String?,
    onSelectGroup: (String?) -> Unit,
    showAddGroupDialog: MutableState<Boolean>,
    showManageGroupsDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The outer row only fills the width and adds padding; overflow is handled by this inner
        // row's own remembered scroll state.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The default group's chip always comes first, ahead of the other groups, wherever
            // that group sits in visibleGroups.
            defaultGroup?.let { group ->
                FilterChip(
                    selected = selectedGroupId == group.uuid,
                    onClick = { onSelectGroup(group.uuid) },
                    label = { DefaultGroupChipLabel(group) }
                )
            }
            // The default group already has its own chip above
            visibleGroups
                .filter { defaultGroup == null || it.uuid != defaultGroup.uuid }
                .forEach { group ->
                    FilterChip(
                        selected = selectedGroupId == group.uuid,
                        onClick = { onSelectGroup(group.uuid) },
                        label = { TaskGroupChipLabel(group) }
                    )
                }
            FilledTonalIconButton(
                onClick = { showAddGroupDialog.value = true },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "Add group",
                    modifier = Modifier.size(18.dp)
                )
            }
            // The dialog's working copy is reset to visibleGroups each time it opens, overwriting
            // any edits an earlier opening left in editableGroups.
            IconButton(
                onClick = {
                    editableGroups.value = visibleGroups
                    showManageGroupsDialog.value = true
                },
                enabled = visibleGroups.isNotEmpty()
            ) {
                Icon(Icons.Default.Edit, contentDescription = "Manage groups")
            }
        }
    }
}

/**
 * Both label composables show only the group name.
 */
@Composable
private fun DefaultGroupChipLabel(group: TaskGroup) {
    Text(group.name)
}

@Composable
private fun TaskGroupChipLabel(group: TaskGroup) {
    Text(group.name)
}
