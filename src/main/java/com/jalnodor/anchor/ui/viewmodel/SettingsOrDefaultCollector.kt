package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsOrDefaultCollector(
    private val downstream: FlowCollector<AppSettings>,
) : FlowCollector<AppSettings?> {
    /**
     * Downstream never sees null; a null value becomes a fresh default AppSettings.
     */
    override suspend fun emit(value: AppSettings?) {
        // Missing settings fall back to the defaults.
        downstream.emit(value ?: AppSettings())
    }
}
