/*
 * Turns each checklist intent into a fresh Room snapshot: the task, the current room's
 * numberInternal and its inventory items sorted by category order; the intent's content is never
 * read.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask
import kotlinx.coroutines.flow.FlowCollector

internal class ChecklistRoomCollector(
    private val collector: FlowCollector<HousekeepingTaskState.Checklist.Room>,
    private val task: HousekeepingTask,
    private val vm: HousekeepingTaskVm,
): FlowCollector<HousekeepingTaskIntent.Checklist> {
    override suspend fun emit(value: HousekeepingTaskIntent.Checklist) {
        // getValue throws if inventoryPerRoom has no entry for the current room id.
        HousekeepingTaskState.Checklist.Room(
            task,
            vm.vmState.currentRoom.numberInternal,
            vm.vmState.inventoryPerRoom.getValue(vm.vmState.currentRoom.id).values.toList()
                .sortedWith(ChecklistCategoryOrderComparator())
        ).let {
            collector.emit(it)
        }
    }
}
