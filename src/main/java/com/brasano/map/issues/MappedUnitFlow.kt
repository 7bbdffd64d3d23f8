/*
 * Presents any upstream flow as a Flow of Unit by collecting it through a MappedUnitCollector that
 * wraps the downstream collector.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedUnitFlow(private val upstream: Flow<Any?>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MappedUnitCollector(collector))
    }
}
