/*
 * Cold flow that, on each collect, collects the upstream ViewState flow through a new
 * BuildingElementCollector, so each state yields its buildingElement downstream.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.project.BuildingElement
import com.brasano.map.ViewState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BuildingElementFlow(
    private val upstream: Flow<ViewState>,
): Flow<BuildingElement?> {
    override suspend fun collect(collector: FlowCollector<BuildingElement?>) {
        upstream.collect(BuildingElementCollector(collector))
    }
}
