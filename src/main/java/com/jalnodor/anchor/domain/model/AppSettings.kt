/*
 * Defines the Room entity for the app_settings table, where one data class holds app-wide
 * preferences such as notification pausing, theme, time format, vibration timing, alarm and snooze
 * lengths, and auto-backup scheduling. The List<Int> field needs a Room type converter to become a
 * column, such as the comma-joined conversion in TypeConverter.
 */
package com.jalnodor.anchor.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_settings")
data class AppSettings(
    @PrimaryKey
    val id: Int = 1,
    val notificationsPaused: Boolean = false,
    val startDayAtThreeAm: Boolean = false,
    val themeMode: String = "system",
    val quickReminderIntervals: List<Int> = listOf(5, 15, 30, 60),
    val use24HourFormat: Boolean = true,
    @ColumnInfo(name = "open_recurring_on_launch")
    val openRecurringOnLaunch: Boolean = false,
    val vibrationPattern: String = "medium",
    @ColumnInfo(name = "important_vibration_interval_ms")
    val importantVibrationIntervalMs: Int = 250,
    @ColumnInfo(name = "important_vibration_duration_ms")
    val importantVibrationDurationMs: Int = 250,
    @ColumnInfo(name = "important_double_pulse_enabled")
    val importantDoublePulseEnabled: Boolean = false,
    @ColumnInfo(name = "important_double_pulse_gap_ms")
    val importantDoublePulseGapMs: Int = 120,
    @ColumnInfo(name = "alarm_duration")
    val alarmDuration: Int = 30,
    @ColumnInfo(name = "important_snooze_minutes")
    val importantSnoozeMinutes: Int = 10,
    val autoBackupEnabled: Boolean = false,
    val autoBackupInterval: Int = 7,
    val autoBackupIntervalUnit: String = "days",
    val autoBackupTimeOfDay: Int = 120,
    @ColumnInfo(name = "auto_backup_last_run")
    val autoBackupLastRun: Long = 0L,
    val backupDirectoryUri: String? = null,
    val autoLaunchConfigured: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
)
