package com.jalnodor.anchor.ui.screen

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

// Converts a "start-end,start-end" pattern of fractions into alternating off/on timings in ms.
private fun parsePatternToTimings(pattern: String, durationMs: Long): LongArray? {
    if (pattern.isBlank()) return null
    val events =
        pattern
            .split(",")
            .mapNotNull { seg ->
                val trimmed = seg.split("-")
                if (trimmed.size != 2) return@mapNotNull null
                val start = trimmed[0].toFloatOrNull() ?: return@mapNotNull null
                val end = trimmed[1].toFloatOrNull() ?: return@mapNotNull null
                if (end <= start) return@mapNotNull null
                Pair(start.coerceIn(0f, 1f), end.coerceIn(0f, 1f))
            }.sortedBy { it.first }
    if (events.isEmpty()) return null

    val timings = mutableListOf<Long>()
    var cursor = 0L
    // Events are sorted, so the cursor only moves forward, and the start is clamped to it so
    // overlapping blocks never reach back in time.
    events.forEach { (startNorm, endNorm) ->
        val startMs = (startNorm * durationMs).toLong().coerceAtLeast(cursor)
        val endMs = (endNorm * durationMs).toLong().coerceAtLeast(startMs + 20)
        // For 0.0-0.25,0.5-0.75 at 1000 ms this gives [20,250,250,250,250], then
        // [0,250,250,250,250] after the first entry is zeroed.
        val compensation = (startMs - cursor).coerceAtLeast(20)
        val busyMs = (endMs - startMs).coerceAtLeast(20)
        timings += compensation
        timings += busyMs
        cursor = endMs
    }
    val finalOff = (durationMs - cursor).coerceAtLeast(20)
    timings += finalOff
    // Start vibrating immediately instead of waiting for the first gap.
    timings[0] = 0L
    return timings.toLongArray()
}

private fun parsePattern(pattern: String): MutableList<VibrationTimelineEditorViewBlock> {
    val parsed =
        pattern
            .split(",")
            .mapNotNull { seg ->
                val trimmed = seg.trim()
                val split = trimmed.split("-")
                if (split.size != 2) {
                    return@mapNotNull null
                }
                val start = split[0].toFloatOrNull() ?: return@mapNotNull null
                val end = split[1].toFloatOrNull() ?: return@mapNotNull null
                if (end <= start) {
                    return@mapNotNull null
                }
                VibrationTimelineEditorViewBlock(
                    start = start.coerceIn(0f, 1f),
                    end = end.coerceIn(0f, 1f),
                )
            }.sortedBy { it.start }
            .toMutableList()
    // Empty or fully unparseable input falls back to one block covering the first quarter, so the
    // editor always has something to show.
    if (parsed.isEmpty()) {
        return mutableListOf(VibrationTimelineEditorViewBlock(start = 0.0f, end = 0.25f))
    }
    return parsed
}

private fun normalized(blocks: List<VibrationTimelineEditorViewBlock>): MutableList<VibrationTimelineEditorViewBlock> {
    val sorted = blocks.sortedBy { it.start }
    val next = mutableListOf<VibrationTimelineEditorViewBlock>()
    sorted.forEach { raw ->
        val minGap = 0.03f
        // The start is capped at 0.95 and the end kept at least 0.03 later, so every block stays
        // visible and editable. Overlapping blocks are left as they are.
        val safeStart = raw.start.coerceIn(0f, 0.95f)
        val safeEnd = raw.end.coerceIn((safeStart + minGap).coerceAtMost(1f), 1f)
        next += VibrationTimelineEditorViewBlock(start = safeStart, end = safeEnd)
    }
    return next
}

private fun toPattern(blocks: List<VibrationTimelineEditorViewBlock>): String =
    blocks
        .sortedBy { it.start }
        .joinToString(",") { block ->
            String.format(Locale.US, "%.3f-%.3f", block.start, block.end)
        }

// Starts looping the edited pattern, or stops it when it is already playing.
private fun togglePreview(
    vibrator: Vibrator,
    isPlaying: MutableState<Boolean>,
    blocks: MutableState<List<VibrationTimelineEditorViewBlock>>,
    durationMs: MutableIntState,
) {
    if (isPlaying.value) {
        vibrator.cancel()
        isPlaying.value = false
    } else {
        val timings = parsePatternToTimings(toPattern(normalized(blocks.value)), durationMs.intValue.toLong())
        // The playing flag is only set when a waveform was actually started.
        if (timings != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole waveform until cancel() is called.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(timings, 0)
            }
            isPlaying.value = true
        }
    }
}

// Stops the preview and hands the duration, first pulse length and pattern to the caller.
private fun saveTimeline(
    vibrator: Vibrator,
    onSave: (Int, Int, String) -> Unit,
    onDismiss: () -> Unit,
    blocks: MutableState<List<VibrationTimelineEditorViewBlock>>,
    durationMs: MutableIntState,
) {
    vibrator.cancel()
    val list = normalized(blocks.value)
    val pattern = toPattern(list)
    val first = list.minByOrNull { it.start } ?: VibrationTimelineEditorViewBlock(start = 0.0f, end = 0.25f)
    // The first block's length scaled to the duration, e.g. 0.0-0.25 at 1000 ms gives 250.
    // coerceIn throws if the duration is below 50.
    val pulseMs =
        ((first.end - first.start) * durationMs.intValue)
            .roundToInt()
            .coerceIn(50, durationMs.intValue)
    onSave(durationMs.intValue, pulseMs, pattern)
    onDismiss()
}

@Composable
fun SettingToggleItem(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the leftover width, so the switch stays at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}
