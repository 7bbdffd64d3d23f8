package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-emits the current room's checklist state each time the Boolean source emits.
 */
class ChecklistInventoryFlowCollector(
    private val downstream: FlowCollector<HousekeepingTaskState.Checklist.Room>,
    private val task: HousekeepingTask,
    private val vm: HousekeepingTaskVm,
) : FlowCollector<Boolean> {

    /**
     * currentRoom is read at emit time; getValue throws when inventoryPerRoom has no entry for its
     * id.
     */
    override suspend fun emit(value: Boolean) {
        // the emitted value only triggers a rebuild of the current room's checklist
        downstream.emit(
            HousekeepingTaskState.Checklist.Room(
                task = task,
                roomName = vm.vmState.currentRoom.numberInternal,
                inventory = vm
                    .vmState
                    .inventoryPerRoom
                    .getValue(vm.vmState.currentRoom.id)
                    .values
                    .toList()
                    .sortedWith(ChecklistCategoryOrderComparator())
            )
        )
    }
}
