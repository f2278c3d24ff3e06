/*
 * Ranks notification priority levels from lowest, MIN, to highest, MAX.
 */
package com.jalnodor.anchor.domain.model

/**
 * Notification priority levels
 */
enum class NotificationPriority {
    MIN,
    LOW,
    DEFAULT,
    HIGH,
    MAX
}
