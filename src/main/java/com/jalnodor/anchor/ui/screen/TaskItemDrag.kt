package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.jalnodor.anchor.domain.model.Task

internal suspend fun PointerInputScope.detectTaskDrag(
    onDragEnd: () -> Unit,
    onDragByRows: (Task, Int) -> Unit,
    task: Task,
) {
    // About 120 px of vertical drag counts as one row; with the 180 ms cooldown, a fast fling
    // moves at most one row per 180 ms.
    val rowThresholdPx = 120f
    val moveCooldownMs = 180L
    var accumulatedY = 0f
    var lastMoveAt = 0L

    // Both counters reset when the drag ends or is cancelled, so a new drag never inherits
    // leftover distance or a cooldown.
    val endDrag = {
        accumulatedY = 0f
        lastMoveAt = 0L
        onDragEnd()
    }
    detectDragGestures(
        onDragEnd = endDrag,
        onDragCancel = endDrag,
        onDrag = { change, dragAmount ->
            change.consume()
            accumulatedY += dragAmount.y
            // One row step per threshold crossed, rate-limited by the cooldown
            val direction = when {
                accumulatedY >= rowThresholdPx -> 1
                accumulatedY <= -rowThresholdPx -> -1
                else -> 0
            }
            val now = System.currentTimeMillis()

            if (direction != 0 && now - lastMoveAt >= moveCooldownMs) {
                onDragByRows(task, direction)
                lastMoveAt = now
                // Resetting after a move means the next row step needs another full threshold of
                // travel.
                accumulatedY = 0f
            }
        },
    )
}
