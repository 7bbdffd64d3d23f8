/*
 * Turns each Boolean from the upstream flow into one Unit emission and drops the value. Every
 * collect call collects the upstream again.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedBooleanFlow(private val upstream: Flow<Boolean>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MappedBooleanCollector(collector))
    }
}
