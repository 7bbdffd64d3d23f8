/*
 * Presents a fixed element list as a flow that emits it once per filter value, filtered by that
 * value, for as long as the filter flow runs.
 */
package com.brasano.map

import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.BuildingElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ElementFilterFlow(
    private val filters: Flow<DataFilter>,
    private val elements: List<BuildingElement>,
) : Flow<List<BuildingElement>> {
    override suspend fun collect(collector: FlowCollector<List<BuildingElement>>) {
        filters.collect(ElementFilterCollector(collector, elements))
    }
}
