/*
 * Moves a group one slot up or down the editable list during a drag. It acts once the summed
 * vertical drag passes the threshold and the cooldown since the last move has ended. The counters
 * live in refs shared with the reset action.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.jalnodor.anchor.domain.model.TaskGroup
import kotlin.jvm.internal.Ref

internal class ReorderGroupDrag(
    private val accumulatedY: Ref.FloatRef,
    private val rowThresholdPx: Float,
    private val lastMoveAt: Ref.LongRef,
    private val moveCooldownMs: Long,
    private val editableGroups: MutableState<List<TaskGroup>>,
    private val group: TaskGroup
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        accumulatedY.element += offset.y
        val direction = when {
            accumulatedY.element >= rowThresholdPx -> 1
            accumulatedY.element <= -rowThresholdPx -> -1
            else -> 0
        }
        val now = System.currentTimeMillis()
        // With a threshold of 120 and a cooldown of 180, reaching 130 px only 100 ms after the
        // last move does nothing; the sum keeps growing until the cooldown allows a move.
        if (direction != 0 && now - lastMoveAt.element >= moveCooldownMs) {
            val currentIndex = getEditableGroups(editableGroups).indexOfFirst { it.uuid == group.uuid }
            if (currentIndex != -1) {
                // Move the group one row up or down, staying within the list bounds
                val targetIndex = (currentIndex + direction)
                    .coerceIn(0, getEditableGroups(editableGroups).lastIndex)
                if (targetIndex != currentIndex) {
                    setEditableGroups(
                        editableGroups,
                        getEditableGroups(editableGroups)
                            .toMutableList()
                            .apply {
                                add(targetIndex, removeAt(currentIndex))
                            },
                    )
                    lastMoveAt.element = now
                }
            }
            // The sum resets even when the group is missing or already at an end, so pushing past
            // an edge does not build up distance.
            accumulatedY.element = 0f
        }
    }
}
