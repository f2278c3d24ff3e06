/*
 * Starts editing a group by storing its uuid and its current name in the two shared editing
 * states, so edits begin from the existing name.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.TaskGroup

internal class EditGroupAction(
    private val group: TaskGroup,
    private val editingGroupId: MutableState<String?>,
    private val editingGroupName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setEditingGroupId(editingGroupId, group.uuid)
        setEditingGroupName(editingGroupName, group.name)
    }
}
