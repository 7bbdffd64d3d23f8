/*
 * Cold flow that rebuilds the room checklist state from the view model whenever upstream emits a
 * checklist intent, handing each emission to a ChecklistRoomCollector with this task and vm.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChecklistRoomFlow(
    private val upstream: Flow<HousekeepingTaskIntent.Checklist>,
    private val task: HousekeepingTask,
    private val vm: HousekeepingTaskVm,
): Flow<HousekeepingTaskState.Checklist.Room> {
    override suspend fun collect(collector: FlowCollector<HousekeepingTaskState.Checklist.Room>) {
        upstream.collect(ChecklistRoomCollector(collector, task, vm))
    }
}
