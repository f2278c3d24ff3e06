package com.jalnodor.anchor.domain.model

/**
 * Defaults describe a fresh install; id stays 1, so a single settings row is expected.
 */
data class AppSettings(
    val id: Int = 1,
    val notificationsPaused: Boolean = false,
    val startDayAtThreeAm: Boolean = false,
    val themeMode: String = "system",
    val quickReminderIntervals: List<Int> = listOf(5, 15, 30, 60),
    val use24HourFormat: Boolean = true,
    val openRecurringOnLaunch: Boolean = false,
    val vibrationPattern: String = "medium",
    val importantVibrationIntervalMs: Int = 250,
    val importantVibrationDurationMs: Int = 250,
    val importantDoublePulseEnabled: Boolean = false,
    val importantDoublePulseGapMs: Int = 120,
    val alarmDuration: Int = 30,
    val importantSnoozeMinutes: Int = 10,
    val autoBackupEnabled: Boolean = false,
    val autoBackupInterval: Int = 7,
    val autoBackupIntervalUnit: String = "days",
    val autoBackupTimeOfDay: Int = 120,
    val autoBackupLastRun: Long = 0L,
    val backupDirectoryUri: String? = null,
    val autoLaunchConfigured: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
)
