package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.TaskGroup

private class AddGroupAction(
    private val group: TaskGroup,
    private val viewModel: TaskViewModel,
) {
    suspend fun execute() {
        // Inserted groups are always non-default, whatever flag the caller passed.
        viewModel.repository.insertGroup(group.copy(isDefault = false))
    }
}
