/*
 * Hands the current order of the editable task list, as task uuids, to the save callback on each
 * invoke.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState
import com.jalnodor.anchor.domain.model.Task

internal class SaveTaskOrderAction(
    private val onSaveOrder: (List<String>) -> Unit,
    private val editableActiveTasks: MutableState<List<Task>>
) : () -> Unit {
    override fun invoke() {
        onSaveOrder(editableActiveTasks.value.map { it.uuid })
    }
}
