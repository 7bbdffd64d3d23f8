/*
 * Turns each incoming data filter into a filtered view of a fixed element list and forwards it, so
 * the same elements are re-emitted whenever the filter changes.
 */
package com.brasano.map

import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.BuildingElement
import kotlinx.coroutines.flow.FlowCollector

internal class ElementFilterCollector(
    private val collector: FlowCollector<List<BuildingElement>>,
    private val elements: List<BuildingElement>,
) : FlowCollector<DataFilter> {
    override suspend fun emit(value: DataFilter) {
        collector.emit(
            when (value) {
                is DataFilter.Noop -> elements

                is DataFilter.Excluding -> {
                    // An empty exclusion set forwards the original list without filtering it.
                    if (value.excludeTypes.isEmpty()) {
                        elements
                    } else {
                        elements.filter { !value.excludeTypes.contains(it.type) }
                    }
                }
            }
        )
    }
}
