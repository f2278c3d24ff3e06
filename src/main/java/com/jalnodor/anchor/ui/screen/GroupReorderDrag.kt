/*
 * Turns a vertical drag on a group row into moves within the editable group list. Two mutable refs
 * hold the summed drag distance and the time of the last move. ReorderGroupDrag reads and updates
 * them on each drag event, and ResetDragStateAction clears them when the gesture finishes.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.jalnodor.anchor.domain.model.TaskGroup
import kotlin.jvm.internal.Ref

internal suspend fun PointerInputScope.detectGroupReorderDrag(
    editableGroups: MutableState<List<TaskGroup>>,
    group: TaskGroup,
) {
    // A move needs 120 px of net vertical drag and at least 180 ms since the previous move.
    val rowThresholdPx = 120f
    val moveCooldownMs = 180L
    val accumulatedY = Ref.FloatRef()
    val lastMoveAt = Ref.LongRef()

    // Ending and cancelling a drag both clear the counters.
    val resetDragState = ResetDragStateAction(accumulatedY, lastMoveAt)
    detectDragGestures(
        onDragEnd = resetDragState,
        onDragCancel = resetDragState,
        onDrag = ReorderGroupDrag(accumulatedY, rowThresholdPx, lastMoveAt, moveCooldownMs, editableGroups, group),
    )
}
