/*
 * Confirms a group rename: it passes the trimmed name to the callback, writes it into the matching
 * local group, then clears the editing id and name.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.TaskGroup

internal class RenameGroupConfirm(
    private val onRenameGroup: (TaskGroup, String) -> Unit,
    private val group: TaskGroup,
    private val editingGroupName: MutableState<String>,
    private val editableGroups: MutableState<List<TaskGroup>>,
    private val editingGroupId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
            onRenameGroup(group, editingGroupName.value.trim())
            // Apply the new name to the local copy of the groups as well.
            setEditableGroups(
                editableGroups,
                getEditableGroups(editableGroups).map {
                    // Matching by uuid leaves other groups untouched; a typed "  Work " is stored
                    // as "Work".
                    if (it.uuid == group.uuid) {
                        it.copy(name = editingGroupName.value.trim())
                    } else {
                        it
                    }
                }
            )
            // The reset comes after both reads of editingGroupName above, which would otherwise
            // see the empty string.
            setEditingGroupId(editingGroupId, null)
            setEditingGroupName(editingGroupName, "")
        }
}
