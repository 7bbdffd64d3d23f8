/*
 * Collapses the activity's left fragment every time the flow emits.
 */
package com.brasano.map

import kotlinx.coroutines.flow.FlowCollector

private class CollapseLeftCollector(
    private val activity: MapActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.collapseLeftFragment()
    }
}
