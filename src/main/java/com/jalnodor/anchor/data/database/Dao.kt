package com.jalnodor.anchor.data.database

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Bridges LiveData to Flow; emissions are nullable only where the LiveData's type is, as for a
 * single-row query (LiveData<Task?>).
 */
fun <T> LiveData<T>.asFlow(): Flow<T> = callbackFlow {
    val observer = Observer<T> { value ->
        trySend(value)
    }

    // Observe changes; a value the LiveData already holds is sent once, on attaching
    observeForever(observer)

    // Clean up
    awaitClose {
        // Removing the observer on close is required, since observeForever is not tied to a
        // lifecycle and would otherwise keep sending.
        removeObserver(observer)
    }
}
