/*
 * Adapts a flow of element-list and module pairs into a flow of element lists, applying the
 * housekeeping room restriction to every pair.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HousekeepingRoomFlow(
    private val source: Flow<Pair<List<BuildingElement>, Module>>,
) : Flow<List<BuildingElement>> {
    override suspend fun collect(collector: FlowCollector<List<BuildingElement>>) {
        source.collect(HousekeepingRoomCollector(collector))
    }
}
