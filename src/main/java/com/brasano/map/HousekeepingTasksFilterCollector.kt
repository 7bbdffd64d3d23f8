/*
 * Narrows each incoming task list to the tasks on the current BP and floor.
 */
package com.brasano.map

import com.brasano.core.model.hotel.HousekeepingTask
import kotlinx.coroutines.flow.FlowCollector

/** Emits only those tasks on the current BP and current floor. */
internal class HousekeepingTasksFilterCollector(
    private val downstream: FlowCollector<List<HousekeepingTask>>,
    private val vm: DefaultMapContextVm
) : FlowCollector<List<HousekeepingTask>> {
    override suspend fun emit(it: List<HousekeepingTask>) {
        val kept = ArrayList<HousekeepingTask>()
        for (task in it) {
            if (vm.isOnCurrentBpAndFloor(task)) {
                kept.add(task)
            }
        }
        // Emits even when nothing is kept, so downstream gets an empty list rather than no update.
        downstream.emit(kept)
    }
}
