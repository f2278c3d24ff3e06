/*
 * Holds one block's start and end as fractions of the timeline.
 */
package com.jalnodor.anchor.ui.screen

data class VibrationTimelineEditorViewBlock(
    var start: Float,
    var end: Float,
)
