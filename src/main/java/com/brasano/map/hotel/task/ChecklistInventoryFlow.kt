/*
 * Re-emits each Boolean from source as a checklist Room state, delegating to
 * ChecklistInventoryFlowCollector, which reads the current room and its inventory from vm when
 * each value arrives.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChecklistInventoryFlow(
    private val source: Flow<Boolean>,
    private val task: HousekeepingTask,
    private val vm: HousekeepingTaskVm,
) : Flow<HousekeepingTaskState.Checklist.Room> {

    override suspend fun collect(
        collector: FlowCollector<HousekeepingTaskState.Checklist.Room>
    ) = source.collect(
        ChecklistInventoryFlowCollector(
            collector,
            task,
            vm
        )
    )

}
