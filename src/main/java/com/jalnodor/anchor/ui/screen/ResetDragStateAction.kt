package com.jalnodor.anchor.ui.screen

import kotlin.jvm.internal.Ref

/**
 * Clears the shared drag counters when a group drag ends or is cancelled.
 */
internal class ResetDragStateAction(
    private val accumulatedY: Ref.FloatRef,
    private val lastMoveAt: Ref.LongRef
) : () -> Unit {
    override fun invoke() {
        accumulatedY.element = 0f
        lastMoveAt.element = 0L
    }
}
