/*
 * Expands the activity's left fragment every time the flow emits.
 */
package com.brasano.map

import kotlinx.coroutines.flow.FlowCollector

private class ExpandLeftCollector(
    private val activity: MapActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.expandLeftFragment()
    }
}
