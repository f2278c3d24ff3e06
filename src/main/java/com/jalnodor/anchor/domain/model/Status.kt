package com.jalnodor.anchor.domain.model

/**
 * Status of a task
 */
enum class Status {
    /**
     * New tasks are expected to begin here; OVERDUE is a separate state rather than a flag on
     * ACTIVE.
     */
    ACTIVE,      // Task is active and waiting
    COMPLETED,   // Task has been completed
    OVERDUE      // Task is overdue
}
