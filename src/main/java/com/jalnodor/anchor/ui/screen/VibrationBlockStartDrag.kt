/*
 * Turns horizontal drags into a new start fraction for one block, writes a fresh list into shared
 * state and marks that block selected.
 */
package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag deltas are divided by w, so w = 300 and drag.x = -30 move the start by -0.1 (0.2 to 0.1),
 * clamped to 0 through end - 0.03; i must index blocks.
 */
internal suspend fun PointerInputScope.dragBlockStart(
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
            val ns = (b.start + dFrac).coerceIn(
                0f,
                b.end - 0.03f
            )
            list[i] = VibrationTimelineEditorViewBlock(ns, b.end)
            blocks.value = list
            selectedIndex.intValue = i
        },
    )
}
