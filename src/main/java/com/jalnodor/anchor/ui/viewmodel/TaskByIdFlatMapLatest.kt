package com.jalnodor.anchor.ui.viewmodel

import com.jalnodor.anchor.domain.model.Task
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class TaskByIdFlatMapLatest(
    private val viewModel: TaskViewModel,
) {
    suspend fun collect(collector: FlowCollector<Task?>, id: String?) {
        // A null id emits a single null instead of querying the repository.
        val flow = if (id == null) flowOf(null) else viewModel.repository.getTaskById(id)
        collector.emitAll(flow)
    }
}
