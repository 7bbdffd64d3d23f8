/*
 * Collector adapter that turns every Boolean it receives, true or false, into a Unit emission.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

internal class EditIssueUnitMapCollector(private val collector: FlowCollector<Unit>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(Unit)
    }

}
