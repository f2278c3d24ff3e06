/*
 * Writes each new text value it receives into the shared editing-name state, unchanged.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState

internal class EditingGroupNameChange(
    private val editingGroupName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setEditingGroupName(editingGroupName, value)
    }
}
