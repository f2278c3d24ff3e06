package com.jalnodor.anchor.ui.screen

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnodor.anchor.domain.model.AppSettings
import kotlin.math.ceil
import kotlin.math.roundToInt

@Composable
private fun VibrationTimelineEditorView(
    settings: AppSettings?,
    onStop: () -> Unit,
    onSave: (Int?, Int?, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Looked up once per composition. API 31 and later go through VibratorManager.
    val vibrator = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }
    val isTesting = remember { mutableStateOf(false) }
    // Cancels any running test vibration when the editor leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            vibrator.cancel()
        }
    }

    // A stored value outside the slider range is clamped, so the slider never starts outside
    // valueRange.
    val normalizedInterval = (settings?.importantVibrationIntervalMs ?: 250).coerceIn(100, 2000)
    val patternValue = settings?.vibrationPattern ?: ""
    // Keyed on the stored interval, so a changed setting replaces any unsaved slider edit.
    val interval = remember(normalizedInterval) {
        mutableIntStateOf(normalizedInterval)
    }
    // Keyed on the stored pattern, so a changed pattern discards unsaved block edits and re-parses
    // it.
    val blocks = remember(patternValue) {
        mutableStateOf(parsePattern(patternValue))
    }
    val selectedIndex = remember { mutableIntStateOf(0) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Vibration Pattern Editor", style = MaterialTheme.typography.titleMedium)
        Text(
            text = "Tap a block to select. Drag block to move. Drag handles to resize.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("Cycle length: ${interval.intValue}ms", style = MaterialTheme.typography.bodyMedium)
        Slider(
            value = interval.intValue.toFloat(),
            onValueChange = { setIntervalValue(interval, it.roundToInt().coerceIn(100, 2000)) },
            valueRange = 100f..2000f,
        )

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium),
        ) {
            // Clamping to at least 1 keeps the pixel-to-fraction division from dividing by zero
            // before the box is measured.
            val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val intervalSeconds = interval.intValue / 1000f
            // Cycles of up to 1 s get four steps of a quarter cycle. Longer ones get one step per
            // started second, at most 12. For example, 1.5 s gives 2 steps, labelled 0.0s, 0.8s
            // and 1.5s.
            val tickCount = if (intervalSeconds <= 1f) 4 else ceil(intervalSeconds).toInt().coerceAtMost(12)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The range is inclusive, so tickCount + 1 labels cover both ends of the cycle.
                for (i in 0..tickCount) {
                    val seconds = i.toFloat() / tickCount * intervalSeconds
                    Text(
                        text = "%.1fs".format(seconds),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            blockList(blocks).forEachIndexed { index, block ->
                val isSelected = index == selectedIndexValue(selectedIndex)
                val left = maxWidth * block.start
                // Very short blocks are drawn at least 0.03 wide so they can still be tapped.
                val widthFraction = (block.end - block.start).coerceAtLeast(0.03f)
                Box(
                    modifier = Modifier
                        .offset(x = left, y = 40.dp)
                        .fillMaxWidth(widthFraction)
                        .height(92.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.secondaryContainer,
                        )
                        .border(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            shape = MaterialTheme.shapes.small,
                        )
                        .clickable { setSelectedIndex(selectedIndex, index) }
                        .pointerInput(index) {
                            var accumulated = 0f
                            detectDragGestures(
                                onDragStart = { setSelectedIndex(selectedIndex, index) },
                            ) { change, dragAmount ->
                                accumulated += dragAmount.x
                                // The drag delta is turned into a fraction of the box width and
                                // applied to the block as currently stored. The accumulator is
                                // reset right after, so each event moves the block only by its own
                                // delta. For example, a 50 px drag on a 1000 px box moves it by
                                // 0.05. The start is capped at 0.97 so at least 0.03 of the block
                                // stays inside the box.
                                val newStart = (blockList(blocks)[index].start + accumulated / widthPx).coerceIn(0f, 0.97f)
                                accumulated = 0f
                                val next = blockList(blocks).toMutableList()
                                val existing = next[index]
                                // The 0.03 minimum matches the width used for drawing, so a
                                // zero-width block keeps a draggable size.
                                val width = (existing.end - existing.start).coerceAtLeast(0.03f)
                                // The end is capped at 1, so a block dragged near the right edge
                                // gets narrower instead of running past the cycle.
                                next[index] = existing.copy(start = newStart, end = (newStart + width).coerceAtMost(1f))
                                setBlockList(blocks, normalized(next))
                                change.consume()
                            }
                        },
                )

                // Handle at the block's start edge
                Box(
                    modifier = Modifier
                        .offset(x = left - 8.dp, y = 30.dp)
                        .size(16.dp, 78.dp)
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
                        )
                        .border(1.dp, MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.shapes.extraSmall)
                        .pointerInput(index) {
                            var accumulated = 0f
                            detectDragGestures { change, dragAmount ->
                                accumulated += dragAmount.x
                                val current = blockList(blocks)[index]
                                val next = blockList(blocks).toMutableList()
                                // The start handle cannot come within 0.03 of the block's end, so
                                // resizing never inverts or collapses the block.
                                val newStart = (current.start + accumulated / widthPx).coerceIn(0f, current.end - 0.03f)
                                accumulated = 0f
                                next[index] = current.copy(start = newStart)
                                setBlockList(blocks, normalized(next))
                                change.consume()
                            }
                        },
                )

                // Handle at the block's end edge
                Box(
                    modifier = Modifier
                        .offset(x = maxWidth * block.end - 8.dp, y = 30.dp)
                        .size(16.dp, 78.dp)
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
                        )
                        .border(1.dp, MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.shapes.extraSmall)
                        .pointerInput(index) {
                            var accumulated = 0f
                            detectDragGestures { change, dragAmount ->
                                accumulated += dragAmount.x
                                val current = blockList(blocks)[index]
                                val next = blockList(blocks).toMutableList()
                                // The end handle cannot come within 0.03 of the block's start, and
                                // it never goes past the end of the cycle.
                                val newEnd = (current.end + accumulated / widthPx).coerceIn(current.start + 0.03f, 1f)
                                accumulated = 0f
                                next[index] = current.copy(end = newEnd)
                                setBlockList(blocks, normalized(next))
                                change.consume()
                            }
                        },
                )
            }
        }

        var activeMs = 0
        // Each block adds its span times the cycle length. For example, 0.05–0.15 at 1000 ms adds
        // 100 ms. The pause is clamped at zero, so a total above the cycle shows no negative
        // pause.
        blockList(blocks).forEach { activeMs += (((it.end - it.start) * interval.intValue).toInt().coerceAtLeast(0)) }
        val pauseMs = (interval.intValue - activeMs).coerceAtLeast(0)
        Text(
            text = "Preview: $activeMs ms vibrate total, $pauseMs ms pause total",
            style = MaterialTheme.typography.bodySmall,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = {
                    val next = blockList(blocks) + VibrationTimelineEditorViewBlock(start = 0.05f, end = 0.15f)
                    setBlockList(blocks, normalized(next))
                    setSelectedIndex(selectedIndex, blockList(blocks).lastIndex)
                },
                modifier = Modifier.weight(1f),
            ) { Text("Add Block") }
            OutlinedButton(
                onClick = {
                    if (blockList(blocks).size <= 1) return@OutlinedButton
                    val next = blockList(blocks).filterIndexed { index, _ -> index != selectedIndexValue(selectedIndex) }
                    setBlockList(blocks, normalized(next))
                    setSelectedIndex(selectedIndex, selectedIndexValue(selectedIndex).coerceAtMost(blockList(blocks).lastIndex))
                },
                modifier = Modifier.weight(1f),
            ) { Text("Delete Block") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { startTestPattern(vibrator, isTesting, blocks, interval) },
                modifier = Modifier.weight(1f),
                colors = if (isTestingValue(isTesting)) ButtonDefaults.outlinedButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ) else ButtonDefaults.outlinedButtonColors(),
            ) {
                Text(if (isTestingValue(isTesting)) "Stop Test" else "Test Pattern")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Stops any vibration before handing control to onStop.
            OutlinedButton(
                onClick = {
                    vibrator.cancel()
                    onStop()
                },
                modifier = Modifier.weight(1f),
            ) { Text("Stop/Reset") }
            Button(
                onClick = { saveAndTestPattern(vibrator, onSave, onStop, blocks, interval) },
                modifier = Modifier.weight(1f),
            ) { Text("Save and Test") }
        }
    }
}
