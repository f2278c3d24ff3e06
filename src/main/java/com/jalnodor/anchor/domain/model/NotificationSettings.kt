/*
 * Stores a group's notification preferences as a Room entity in the notification_settings table,
 * keyed by a random UUID string in column id. groupId links a row to a TaskGroup's uuid, and
 * omitted fields take their defaults, with createdDate read from the clock at construction. The
 * companion factory builds a group's starting settings.
 */
package com.jalnodor.anchor.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Notification settings for a group
 */
@Entity(tableName = "notification_settings")
data class NotificationSettings(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val uuid: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "group_id")
    val groupId: String,
    val enabled: Boolean = true,
    @ColumnInfo(name = "channel_name")
    val channelName: String = "",
    @ColumnInfo(name = "vibration_enabled")
    val vibrationEnabled: Boolean = true,
    @ColumnInfo(name = "sound_enabled")
    val soundEnabled: Boolean = true,
    @ColumnInfo(name = "led_enabled")
    val ledEnabled: Boolean = false,
    @ColumnInfo(name = "led_color")
    val ledColor: String = "#FFFFFF",
    val priority: NotificationPriority = NotificationPriority.DEFAULT,
    @ColumnInfo(name = "created_date")
    val createdDate: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Create default notification settings for a group
         */
        fun createForGroup(group: TaskGroup): NotificationSettings {
            // The channel name is derived from the group name, so a group named Work gives "Work
            // Tasks". The uuid, ledColor and createdDate keep their defaults.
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
