/*
 * Emits the children of the element with this id, looked up for the view model's current building
 * part and floor and passed through its element filtering, into the given collector.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Project
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ChildrenFlatMap(private val vm: DefaultMapContextVm, private val id: String) {
    suspend operator fun invoke(
        collector: FlowCollector<List<BuildingElement>>,
        project: Project
    ) {
        collector.emitAll(
            with(vm) {
                // Building part and floor are read once from the current view state, so later
                // state changes do not re-query.
                buildingElementRepo.findChildren(
                    project(),
                    viewState.value.buildingPart.id,
                    viewState.value.floor.id,
                    id
                ).filterBuildingElements()
            }
        )
    }
}
