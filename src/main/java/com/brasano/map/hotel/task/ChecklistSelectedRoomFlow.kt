/*
 * Maps each BuildingElement from source to a checklist Room state through
 * ChecklistRoomFlowCollector; the inventory comes from the emitted element's id, while the room
 * name comes from vm's current room.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChecklistSelectedRoomFlow(
    private val source: Flow<BuildingElement>,
    private val task: HousekeepingTask,
    private val vm: HousekeepingTaskVm
) : Flow<HousekeepingTaskState.Checklist.Room> {

    override suspend fun collect(
        collector: FlowCollector<HousekeepingTaskState.Checklist.Room>
    ) = source.collect(
        ChecklistRoomFlowCollector(
            collector,
            task,
            vm
        )
    )
}
