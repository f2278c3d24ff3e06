package com.jalnodor.anchor.ui.screen

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jalnodor.anchor.domain.model.TaskGroup

/**
 * Draws one group card in a lazy list; it hands the shared editing and selection state on to the
 * card body.
 */
private class GroupItemContent(
    private val items: List<TaskGroup>,
    private val editableGroups: MutableState<List<TaskGroup>>,
    private val onDeleteGroup: (TaskGroup) -> Unit,
    private val selectedGroupId: String,
    private val onSelectGroup: (String) -> Unit,
    private val defaultGroup: TaskGroup,
    private val editingGroupId: MutableState<String?>,
    private val editingGroupName: MutableState<String>,
    private val onRenameGroup: (TaskGroup, String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
            // Index must be within items; the lazy list only asks for indices below its item
            // count.
            val group = items[i]
            with(scope) {
                // animateItem needs the LazyItemScope receiver, which is why the card is built
                // inside with(scope).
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
        }
}
