/*
 * Shows a full-screen reminder with the title and description from the launching intent, and
 * starts a looping vibration as soon as the activity is created. The vibration stops after the
 * alarm duration, when the activity stops, or when the user acts. The Compose screen takes three
 * callbacks. Done and Dismiss fire only after the user drags an orb past a distance threshold,
 * while Snooze is a single tap. Each action cancels the vibration, copies the task, notification,
 * reminder and vibration extras into a broadcast to NotificationReceiver, and then finishes the
 * activity.
 */
package com.jalnodor.anchor.receiver

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnodor.anchor.ui.screen.parsePatternToTimings
import com.jalnodor.anchor.ui.theme.TaskManagementAppTheme

/**
 * The full-screen alarm that NotificationReceiver.launchFullscreenAlarm opens for an important
 * reminder. It vibrates with the configured pattern for the alarm duration, and its Done, Snooze
 * and Dismiss go back to NotificationReceiver as ACTION_MARK_DONE, ACTION_SNOOZE and
 * ACTION_DISMISS.
 */
class FullscreenReminderActivity : ComponentActivity() {

    /**
     * Keys for the launching intent. sendAction reads each one back and copies it to
     * NotificationReceiver's own key, using the same defaults as the vibration code (250, 250, 120
     * and 30).
     */
    companion object {
        const val EXTRA_TASK_ID = "EXTRA_TASK_ID"
        const val EXTRA_TASK_TITLE = "EXTRA_TASK_TITLE"
        const val EXTRA_TASK_DESCRIPTION = "EXTRA_TASK_DESCRIPTION"
        const val EXTRA_VIBRATION_INTERVAL_MS = "EXTRA_VIBRATION_INTERVAL_MS"
        const val EXTRA_VIBRATION_DURATION_MS = "EXTRA_VIBRATION_DURATION_MS"
        const val EXTRA_DOUBLE_PULSE_ENABLED = "EXTRA_DOUBLE_PULSE_ENABLED"
        const val EXTRA_DOUBLE_PULSE_GAP_MS = "EXTRA_DOUBLE_PULSE_GAP_MS"
        const val EXTRA_VIBRATION_PATTERN = "EXTRA_VIBRATION_PATTERN"
        const val EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID"
        const val EXTRA_ALARM_DURATION = "EXTRA_ALARM_DURATION"
    }

    /**
     * Kept so stopVibration can cancel it. It is null until startVibration runs, so an earlier
     * stop only removes the pending callback.
     */
    private var vibrator: Vibrator? = null
    /**
     * Bound to the main looper, so the delayed stop runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Ends the vibration once the alarm duration has passed; the screen stays until acted on.
    private val stopVibrationRunnable = Runnable { stopVibration() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title falls back to fixed text. A missing description becomes empty, which the
        // screen then hides because it only shows a description that is not blank.
        val title = intent.getStringExtra(EXTRA_TASK_TITLE) ?: "Task Reminder"
        val description = intent.getStringExtra(EXTRA_TASK_DESCRIPTION) ?: ""
        setContent {
            TaskManagementAppTheme {
                FullscreenReminderScreen(
                    title = title,
                    description = description,
                    onMarkDone = { sendAction(NotificationReceiver.ACTION_MARK_DONE) },
                    onSnooze = { sendAction(NotificationReceiver.ACTION_SNOOZE) },
                    onDismiss = { sendAction(NotificationReceiver.ACTION_DISMISS) },
                )
            }
        }
        // Called only from onCreate, so each new instance starts its own vibration and its own
        // delayed stop.
        startVibration()
    }

    /**
     * Nothing restarts the vibration when the screen comes back into view, because startVibration
     * runs only from onCreate.
     */
    override fun onStop() {
        super.onStop()
        stopVibration()
    }

    private fun startVibration() {
        // On API 31 and later the vibrator comes from VibratorManager's default; older versions
        // use the deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        this.vibrator = vibrator
        val timings = vibrationTimings()
        // Repeat index 0 loops the whole cycle until stopVibration cancels it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The waveform API exists from API 26, and older devices use the long-array overload
            // with the same repeat index.
            vibrator.vibrate(VibrationEffect.createWaveform(timings, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(timings, 0)
        }
        // The duration extra is in seconds, so the default 30 becomes 30000 ms. Using 1000L makes
        // the multiplication happen in Long.
        handler.postDelayed(stopVibrationRunnable, intent.getIntExtra(EXTRA_ALARM_DURATION, 30) * 1000L)
    }

    /**
     * The timings of one cycle: the saved timeline's blocks over interval ms, or without one a
     * single pulse of the set duration. With double pulse on, each pulse is followed after the gap
     * by a second one, which lengthens the cycle.
     */
    private fun vibrationTimings(): LongArray {
        // These defaults match the ones sendAction copies back, so the receiver gets the values
        // this screen actually used.
        val intervalMs = intent.getIntExtra(EXTRA_VIBRATION_INTERVAL_MS, 250).toLong()
        val durationMs = intent.getIntExtra(EXTRA_VIBRATION_DURATION_MS, 250).toLong()
        // A missing pattern is passed as an empty string. A null result selects the single-pulse
        // fallback: interval 1000 and duration 300 give [0, 300, 700], and 250 and 250 give [0,
        // 250, 20] because the pause is held at 20 ms or more.
        val timings = parsePatternToTimings(intent.getStringExtra(EXTRA_VIBRATION_PATTERN) ?: "", intervalMs)
            ?: longArrayOf(0L, durationMs, (intervalMs - durationMs).coerceAtLeast(20))
        // With double pulse off, the single cycle is returned unchanged.
        if (!intent.getBooleanExtra(EXTRA_DOUBLE_PULSE_ENABLED, false)) return timings
        val gapMs = intent.getIntExtra(EXTRA_DOUBLE_PULSE_GAP_MS, 120).toLong()
        val doubled = mutableListOf<Long>()
        // Example: [0, 300, 700] with a 120 ms gap becomes [0, 300, 120, 300, 700], which
        // lengthens the cycle from 1000 to 1420 ms.
        timings.forEachIndexed { index, timing ->
            doubled += timing
            // Odd entries are the vibrating ones.
            if (index % 2 == 1) {
                doubled += gapMs
                doubled += timing
            }
        }
        return doubled.toLongArray()
    }

    private fun stopVibration() {
        // Removing the delayed runnable keeps a timeout from firing after an action or onStop has
        // already stopped the vibration.
        handler.removeCallbacks(stopVibrationRunnable)
        vibrator?.cancel()
    }

    private fun sendAction(action: String) {
        // The vibration stops before the broadcast is sent. finish later leads to onStop, which
        // calls stopVibration again.
        stopVibration()
        val actionIntent = Intent(this, NotificationReceiver::class.java).apply {
            this.action = action
            // The notification id defaults to 0 when absent.
            putExtra(NotificationReceiver.EXTRA_TASK_ID, intent.getStringExtra(EXTRA_TASK_ID))
            putExtra(NotificationReceiver.EXTRA_NOTIFICATION_ID, intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
            // The reminder id is read with the receiver's key, because the companion has no key of
            // its own for it.
            putExtra(NotificationReceiver.EXTRA_REMINDER_ID, intent.getStringExtra(NotificationReceiver.EXTRA_REMINDER_ID))
            // This screen only opens for important reminders, so a snooze comes back as one.
            putExtra(NotificationReceiver.EXTRA_IS_IMPORTANT, true)
            // The vibration and alarm settings go back with the same defaults used here, so a
            // missing extra is sent as the default rather than dropped.
            putExtra(NotificationReceiver.EXTRA_VIBRATION_INTERVAL_MS, intent.getIntExtra(EXTRA_VIBRATION_INTERVAL_MS, 250))
            putExtra(NotificationReceiver.EXTRA_VIBRATION_DURATION_MS, intent.getIntExtra(EXTRA_VIBRATION_DURATION_MS, 250))
            putExtra(NotificationReceiver.EXTRA_VIBRATION_PATTERN, intent.getStringExtra(EXTRA_VIBRATION_PATTERN) ?: "")
            putExtra(NotificationReceiver.EXTRA_DOUBLE_PULSE_ENABLED, intent.getBooleanExtra(EXTRA_DOUBLE_PULSE_ENABLED, false))
            putExtra(NotificationReceiver.EXTRA_DOUBLE_PULSE_GAP_MS, intent.getIntExtra(EXTRA_DOUBLE_PULSE_GAP_MS, 120))
            putExtra(NotificationReceiver.EXTRA_ALARM_DURATION, intent.getIntExtra(EXTRA_ALARM_DURATION, 30))
        }
        // The intent names NotificationReceiver explicitly, and the activity closes right after
        // sending it.
        sendBroadcast(actionIntent)
        finish()
    }
}

/**
 * Holds no state of its own: every action goes out through the three callbacks. The "10 min" label
 * under Snooze is only text, and the snooze length is not passed from here.
 */
@Composable
fun FullscreenReminderScreen(
    title: String,
    description: String,
    onMarkDone: () -> Unit,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One infinite transition drives both values. Each runs 800 ms each way and reverses, so scale
    // goes 1 to 1.15 and alpha goes 0.4 to 1 in step over a 1.6 s cycle.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowScale",
    )
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowAlpha",
    )

    // The dark background fills the screen, and the content column is centred inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1B1F)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title
            Text(
                text = title,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 34.sp,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Description
            if (description.isNotBlank()) {
                Text(
                    text = description,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 18.sp,
                    lineHeight = 24.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // The large gap separates the text from the controls.
            Spacer(modifier = Modifier.height(96.dp))

            // Action orbs and snooze button
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // SpaceBetween pushes the Done orb to the left edge and the Dismiss orb to the
                // right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Done orb (left)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Done uses the same green for the inner circle, the glow and the label,
                        // so the default fill and the white icon apply.
                        DragToConfirmButton(
                            icon = Icons.Default.Check,
                            contentDescription = "Mark Done",
                            color = Color(0xFF4CAF50),
                            baseScale = glowScale,
                            alpha = glowAlpha,
                            onConfirm = onMarkDone,
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "Done",
                            color = Color(0xFF4CAF50),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }

                    // Dismiss orb (right)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The Dismiss inner circle is red at 35% alpha, while the glow fill and
                        // the icon tint use full red.
                        DragToConfirmButton(
                            icon = Icons.Default.Close,
                            contentDescription = "Dismiss",
                            color = Color(0xFFE53935).copy(alpha = 0.35f),
                            baseScale = glowScale,
                            alpha = glowAlpha,
                            onConfirm = onDismiss,
                            iconTint = Color(0xFFE53935),
                            fillColor = Color(0xFFE53935),
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "Dismiss",
                            color = Color(0xFFE53935),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))

                // Snooze button below the orbs
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A single tap runs onSnooze, with no drag threshold as the orbs have.
                    Surface(
                        onClick = onSnooze,
                        modifier = Modifier.height(56.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = Color(0xFFFFC107).copy(alpha = 0.25f),
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Snooze",
                                color = Color(0xFFFFC107),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "10 min",
                        color = Color(0xFFFFC107).copy(alpha = 0.7f),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * The orb itself never moves. The drag offsets only drive its scale and colours, and onConfirm
 * fires when a drag ends past the threshold.
 */
@Composable
fun DragToConfirmButton(
    icon: ImageVector,
    contentDescription: String,
    color: Color,
    baseScale: Float,
    alpha: Float,
    onConfirm: () -> Unit,
    iconTint: Color = Color.White,
    fillColor: Color = color,
    thresholdFraction: Float = 0.6f,
) {
    // confirmed stops onConfirm from firing twice within one drag, and it is reset at each drag
    // start.
    var confirmed by remember { mutableStateOf(false) }
    var dragOffsetX by remember { mutableFloatStateOf(0f) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    // The range is 120 dp in pixels, and the default fraction 0.6 makes the threshold 72 dp. At
    // density 2.0 that is a 240 px range and a 144 px threshold.
    val dragRangePx = with(density) { 120.dp.toPx() }
    val threshold = dragRangePx * thresholdFraction

    // Straight-line distance, so a drag in any direction counts. Example: offsets (90, 120) give
    // 150 px, which passes a 144 px threshold.
    val dragDistance = kotlin.math.sqrt(dragOffsetX * dragOffsetX + dragOffsetY * dragOffsetY)
    // Clamped at 1, so while dragging the scale tops out at 1.6.
    val dragProgress = (dragDistance / dragRangePx).coerceIn(0f, 1f)
    val passedThreshold = dragDistance > threshold

    // While dragging, the drag progress replaces the pulsing scale passed in.
    val scale = if (isDragging) 1f + dragProgress * 0.6f else baseScale
    // Example: a pulse alpha of 0.4 at progress 0.5 gives 0.65. Past the threshold the alpha is
    // pinned at 1.
    val effectiveAlpha = when {
        passedThreshold -> 1f  // Full opacity when past threshold
        isDragging -> alpha + dragProgress * 0.5f  // Gradually fade in while dragging
        else -> alpha
    }

    // The touch target is 96 dp, larger than the 80 dp glow and the 64 dp button drawn inside it.
    Box(
        modifier = Modifier
            .size(96.dp)
            .pointerInput(Unit) {
                // Keyed on Unit, so the gesture detector is not restarted on recomposition. It
                // reads the offsets through their state delegates.
                detectDragGestures(
                    onDragStart = {
                        confirmed = false
                        isDragging = true
                    },
                    onDragEnd = {
                        isDragging = false
                        if (kotlin.math.sqrt(dragOffsetX * dragOffsetX + dragOffsetY * dragOffsetY) > threshold && !confirmed) {
                            // The distance is recomputed from the current offsets at drag end. The
                            // offsets reset only after the check, so the next drag starts from
                            // zero.
                            confirmed = true
                            onConfirm()
                        }
                        dragOffsetX = 0f
                        dragOffsetY = 0f
                    },
                    onDragCancel = {
                        isDragging = false
                        dragOffsetX = 0f
                        dragOffsetY = 0f
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffsetX += dragAmount.x
                        dragOffsetY += dragAmount.y
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Outer glow
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(scale)
                .background(
                    color = if (passedThreshold) fillColor.copy(alpha = 0.9f)
                    else fillColor.copy(alpha = effectiveAlpha * 0.3f),
                    shape = CircleShape,
                ),
        )
        // Inner button with icon
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(
                    color = if (passedThreshold) color.copy(alpha = 0.5f) else color,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Bold icon — white offset copies for thickness, then the tinted icon on top
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset(1.dp, 1.dp), tint = Color.White)
            // Four white copies, each shifted 1 dp diagonally, thicken the outline. Only the last
            // icon carries the content description, so accessibility reads one label.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset((-1).dp, 1.dp), tint = Color.White)
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset(1.dp, (-1).dp), tint = Color.White)
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset((-1).dp, (-1).dp), tint = Color.White)
            Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(32.dp), tint = iconTint)
        }
    }
}
