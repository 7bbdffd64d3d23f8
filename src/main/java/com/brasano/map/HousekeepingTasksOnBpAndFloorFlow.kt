/*
 * Wraps a task-list flow so each list is filtered to the current BP and floor before it reaches
 * the collector.
 */
package com.brasano.map

import com.brasano.core.model.hotel.HousekeepingTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HousekeepingTasksOnBpAndFloorFlow(
    private val upstream: Flow<List<HousekeepingTask>>,
    private val vm: DefaultMapContextVm
) : Flow<List<HousekeepingTask>> {
    override suspend fun collect(collector: FlowCollector<List<HousekeepingTask>>) {
        // Each collect call gets its own filtering collector around the caller's.
        upstream.collect(
            HousekeepingTasksFilterCollector(collector, vm)
        )
    }
}
