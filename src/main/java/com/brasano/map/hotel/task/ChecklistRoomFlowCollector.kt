package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each emitted building element into a room checklist state for the given task.
 */
class ChecklistRoomFlowCollector(
    private val downstream: FlowCollector<HousekeepingTaskState.Checklist.Room>,
    private val task: HousekeepingTask,
    private val vm: HousekeepingTaskVm
) : FlowCollector<BuildingElement>{

    override suspend fun emit(value: BuildingElement) {
        val room = vm.vmState.currentRoom
        // roomName comes from currentRoom at emit time; getValue throws when inventoryPerRoom has
        // no entry for value.id.
        downstream.emit(
            HousekeepingTaskState.Checklist.Room(
                task = task,
                roomName = room.numberInternal,
                // the checklist is taken from the emitted element, not from the current room
                inventory = vm
                    .vmState
                    .inventoryPerRoom
                    .getValue(value.id)
                    .values
                    .toList()
                    .sortedWith(ChecklistCategoryOrderComparator())
            )
        )
    }
}
