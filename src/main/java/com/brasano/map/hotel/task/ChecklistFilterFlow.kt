/*
 * On each collect, filters the upstream Boolean flow through ChecklistFilterCollector so only true
 * values reach the collector.
 */
package com.brasano.map.hotel.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChecklistFilterFlow(
    private val upstream: Flow<Boolean>,
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ChecklistFilterCollector(collector))
    }
}
