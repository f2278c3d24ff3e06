package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val viewModel: TaskViewModel,
) : FlowCollector<AppSettings> {
    /**
     * Each settings emission re-applies the auto-backup schedule, so the schedule follows the
     * latest settings value.
     */
    override suspend fun emit(value: AppSettings) {
        viewModel.reconcileAutoBackupSchedule(value)
    }
}
