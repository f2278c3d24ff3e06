package com.jalnodor.anchor.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnodor.anchor.data.repository.SettingsRepository
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.AppSettings
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Settings are read from SettingsRepository, but every update here is written through
 * TaskRepository, so the screen sees a change only after it reaches the settings flow.
 */
class TaskViewModel(
    val repository: TaskRepository,
    settingsRepository: SettingsRepository
) : ViewModel() {

    val settings: StateFlow<AppSettings> = settingsRepository.settings

    fun updateStartDayAtThreeAm(startAtThree: Boolean) {
        // Work launched in viewModelScope is cancelled when the ViewModel is cleared, so a save
        // still pending at that point may not finish.
        viewModelScope.launch {
            repository.setStartDayAtThreeAm(startAtThree)
        }
    }

    // Reads the current settings and saves a copy with only the theme mode changed.
    fun updateThemeMode(mode: String) {
        viewModelScope.launch {
            val current = repository.getAppSettingsSync()
            repository.saveAppSettings(current.copy(themeMode = mode))
        }
    }

    fun updateQuickReminderIntervals(intervals: List<Int>) {
        viewModelScope.launch {
            // The copy keeps every other field as it was read and replaces only the interval list,
            // passing an empty list through unchanged.
            val current = repository.getAppSettingsSync()
            repository.saveAppSettings(current.copy(quickReminderIntervals = intervals))
        }
    }

    fun updateUse24HourFormat(use24Hour: Boolean) {
        viewModelScope.launch {
            val current = repository.getAppSettingsSync()
            repository.saveAppSettings(current.copy(use24HourFormat = use24Hour))
        }
    }

    fun updateOpenRecurringOnLaunch(enabled: Boolean) {
        viewModelScope.launch {
            repository.setOpenRecurringOnLaunch(enabled)
        }
    }

    /**
     * The millisecond value is passed on without a range check here.
     */
    fun updateImportantVibrationIntervalMs(intervalMs: Int) {
        viewModelScope.launch {
            repository.setImportantVibrationIntervalMs(intervalMs)
        }
    }

    fun updateImportantVibrationDurationMs(durationMs: Int) {
        viewModelScope.launch {
            repository.setImportantVibrationDurationMs(durationMs)
        }
    }

    fun updateImportantDoublePulseEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.setImportantDoublePulseEnabled(enabled)
        }
    }

    fun updateImportantDoublePulseGapMs(gapMs: Int) {
        viewModelScope.launch {
            repository.setImportantDoublePulseGapMs(gapMs)
        }
    }

    /**
     * The pattern string is forwarded as given, with no parsing in this class.
     */
    fun updateImportantVibrationTimelinePattern(pattern: String) {
        viewModelScope.launch {
            repository.setImportantVibrationTimelinePattern(pattern)
        }
    }
}
