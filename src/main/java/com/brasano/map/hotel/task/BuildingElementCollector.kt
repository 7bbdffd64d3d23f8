/*
 * Forwards each incoming ViewState's buildingElement, null included, to the wrapped collector;
 * emit suspends until the downstream collector finishes.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.project.BuildingElement
import com.brasano.map.ViewState
import kotlinx.coroutines.flow.FlowCollector

class BuildingElementCollector(
    private val collector: FlowCollector<BuildingElement?>,
): FlowCollector<ViewState> {
    override suspend fun emit(value: ViewState) {
        value.buildingElement.also {
            collector.emit(it)
        }
    }
}
