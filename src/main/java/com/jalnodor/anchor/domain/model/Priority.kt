package com.jalnodor.anchor.domain.model

/**
 * Priority levels for tasks
 */
enum class Priority {
    /**
     * Declared lowest to highest; reordering changes any ordinal or compareTo ranking.
     */
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
