package com.jalnodor.anchor.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Renders one list entry per index, each element holding epoch milliseconds.
 */
class ItemsItemLambda(
    private val items: List<Any?>,
    private val formatter: DateTimeFormatter,
) {
    // Shows the epoch-millisecond timestamp at the given index as a full-width card.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Elements must be Numbers; a non-numeric element fails the cast. The device's current
        // zone decides the shown wall-clock time.
        val localDateTime =
            Instant
                .ofEpochMilli((items[index] as Number).toLong())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
        // Card fills the row width.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                TaskTimeContent(localDateTime, formatter)
            },
        )
    }
}
