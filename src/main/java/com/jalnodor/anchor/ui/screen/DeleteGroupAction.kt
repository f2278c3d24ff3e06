/*
 * Deletes one group as a no-argument callback: it reports the group to the owner, removes it by
 * uuid from the editable list and moves the selection away from it if needed.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.TaskGroup

internal class DeleteGroupAction(
    private val onDeleteGroup: (TaskGroup) -> Unit,
    private val group: TaskGroup,
    private val selectedGroupId: String?,
    private val onSelectGroup: (String?) -> Unit,
    private val defaultGroup: TaskGroup?,
    private val editableGroups: MutableState<List<TaskGroup>>
) : () -> Unit {
    override fun invoke() {
        // The last remaining group cannot be deleted
        if (getEditableGroups(editableGroups).size > 1) {
            onDeleteGroup(group)
            setEditableGroups(
                editableGroups,
                getEditableGroups(editableGroups).filterNot { it.uuid == group.uuid },
            )
            // selectedGroupId is fixed when the action is built, so a later selection change is
            // not seen; with no default group the selection becomes null.
            if (selectedGroupId == group.uuid) {
                onSelectGroup(defaultGroup?.uuid)
            }
        }
    }
}
