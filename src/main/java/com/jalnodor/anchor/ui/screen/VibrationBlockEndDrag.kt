/*
 * Turns horizontal drags into a new end fraction for one block, writes a fresh list into shared
 * state and marks that block selected.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag deltas are divided by w, so w = 200 and drag.x = 20 move the end by 0.1 (0.5 to 0.6),
 * clamped to start + 0.03 through 1; i must index blocks.
 */
internal suspend fun PointerInputScope.dragBlockEnd(
    w: Float,
    i: Int,
    blocks: MutableState<List<VibrationTimelineEditorViewBlock>>,
    selectedIndex: MutableIntState,
) {
    // Each event consumes its change and replaces the list instead of mutating the block, so the
    // state holds a new value.
    detectDragGestures(
        onDrag = { change, drag ->
            change.consume()
            val dFrac = drag.x / w
            val list = blocks.value.toMutableList()
            val b = list[i]
            // Keep the block at least 0.03 of the timeline wide
            val ne = (b.end + dFrac).coerceIn(
                b.start + 0.03f,
                1f
            )
            list[i] = VibrationTimelineEditorViewBlock(b.start, ne)
            blocks.value = list
            selectedIndex.intValue = i
        },
    )
}
