/*
 * Forwards each element list paired with the active module, reduced to rooms when the module is
 * housekeeping and unchanged for any other module.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.FlowCollector

internal class HousekeepingRoomCollector(
    private val collector: FlowCollector<List<BuildingElement>>,
) : FlowCollector<Pair<List<BuildingElement>, Module>> {
    override suspend fun emit(value: Pair<List<BuildingElement>, Module>) {
        val (elements, module) = value
        // The housekeeping module only works with rooms.
        val list = when (module) {
            Module.Housekeeping -> elements.filter { it.isRoom }
            else -> elements
        }

        // One list is emitted per incoming pair, even when filtering leaves it empty.
        collector.emit(list)
    }
}
