package com.jalnodor.anchor.receiver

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

@Composable
fun FullscreenReminderScreen(
    title: String,
    description: String,
    onMarkDone: () -> Unit,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both orbs get the same scale and alpha values, so they pulse in step. Each 800 ms tween
    // reverses, giving a 1.6 s full cycle.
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

            Spacer(modifier = Modifier.height(96.dp))

            // Action orbs and snooze button
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Done orb (left)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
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
                        // The inner circle gets 35% red and the outer glow uses full red as its
                        // fill. This keeps Dismiss visually quieter than Done until it passes the
                        // threshold.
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
                    Surface(
                        onClick = onSnooze,
                        modifier = Modifier.height(56.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = Color(0xFFFFC107).copy(alpha = 0.25f),
                    ) {}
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
 * A circular orb that calls onConfirm only when dragged past thresholdFraction of 120.dp and
 * released. A tap or a short drag does nothing. fillColor defaults to color, which is why Dismiss
 * passes a faded color and a solid fill separately.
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
    var confirmed by remember { mutableStateOf(false) }
    var dragOffsetX by remember { mutableFloatStateOf(0f) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    // 120.dp is converted to pixels per screen density, so the drag needed to confirm is the same
    // physical length on every device. At density 2.0, dragRangePx is 240px, and with the default
    // 0.6 fraction the threshold is 144px.
    val dragRangePx = with(density) { 120.dp.toPx() }
    val threshold = dragRangePx * thresholdFraction

    // Distance is measured in any direction, so dragging up, down or sideways counts the same. A
    // drag of (72px, 96px) gives 120px.
    val dragDistance = kotlin.math.sqrt(dragOffsetX * dragOffsetX + dragOffsetY * dragOffsetY)
    // dragProgress is clamped to 0..1, so dragging past 120.dp no longer grows the scale or the
    // alpha.
    val dragProgress = (dragDistance / dragRangePx).coerceIn(0f, 1f)
    val passedThreshold = dragDistance > threshold

    // While dragging, the pulse scale is replaced by a scale driven by drag distance: 1.0 at rest,
    // rising to 1.6 at the full range. When the finger lifts, the glow goes back to the shared
    // pulse.
    val scale = if (isDragging) 1f + dragProgress * 0.6f else baseScale
    val effectiveAlpha = when {
        passedThreshold -> 1f  // Full opacity when past threshold
        // This can go above 1. For example, alpha 0.9 plus 0.5 progress times 0.5 gives 1.15.
        // Every use multiplies it by 0.3 before passing it to copy().
        isDragging -> alpha + dragProgress * 0.5f  // Gradually fade in while dragging
        else -> alpha
    }

    Box(
        modifier = Modifier
            .size(96.dp)
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = {
                        confirmed = false
                        isDragging = true
                    },
                    onDragEnd = {
                        isDragging = false
                        if (kotlin.math.sqrt(dragOffsetX * dragOffsetX + dragOffsetY * dragOffsetY) > threshold && !confirmed) {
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
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset((-1).dp, 1.dp), tint = Color.White)
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset(1.dp, (-1).dp), tint = Color.White)
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp).offset((-1).dp, (-1).dp), tint = Color.White)
            Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(32.dp), tint = iconTint)
        }
    }
}
