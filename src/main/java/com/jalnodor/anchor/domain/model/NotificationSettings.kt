package com.jalnodor.anchor.domain.model

import java.util.UUID

/**
 * Notification settings for a group
 */
data class NotificationSettings(
    val uuid: String = UUID.randomUUID().toString(),
    val groupId: String,
    val enabled: Boolean = true,
    val channelName: String = "",
    val vibrationEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val ledEnabled: Boolean = false,
    val ledColor: String = "#FFFFFF",
    val priority: NotificationPriority = NotificationPriority.DEFAULT,
    val createdDate: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Create default notification settings for a group
         */
        fun createForGroup(group: TaskGroup): NotificationSettings {
            // Each call gets a fresh uuid and createdDate from the constructor defaults.
            return NotificationSettings(
                groupId = group.uuid,
                channelName = "${group.name} Tasks",
                enabled = true,
                vibrationEnabled = true,
                soundEnabled = true,
                ledEnabled = false,
                priority = NotificationPriority.DEFAULT
            )
        }
    }
}
