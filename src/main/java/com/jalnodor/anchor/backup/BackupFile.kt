/*
 * Describes one stored backup by its path, name and timestamp.
 */
package com.jalnodor.anchor.backup

data class BackupFile(
    val path: String,
    val timestamp: Long,
    val name: String
)
