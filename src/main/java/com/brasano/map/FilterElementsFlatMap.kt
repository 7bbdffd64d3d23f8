/*
 * Flat-map step that replaces each incoming element list with its filtered re-emissions for every
 * view model filter, suspending until that filter flow completes.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class FilterElementsFlatMap(private val vm: DefaultMapContextVm) {
    suspend operator fun invoke(
        collector: FlowCollector<List<BuildingElement>>,
        list: List<BuildingElement>
    ) {
        collector.emitAll(
            ElementFilterFlow(
                vm.dataFilter,
                list
            )
        )
    }
}
