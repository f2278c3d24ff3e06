package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SettingsOrDefaultFlow(
    private val upstream: Flow<AppSettings?>,
) : Flow<AppSettings> {
    /**
     * Wraps each collection of upstream, so null settings become defaults per collector.
     */
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        upstream.collect(SettingsOrDefaultCollector(collector))
    }
}
