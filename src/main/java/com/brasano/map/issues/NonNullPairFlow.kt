/*
 * Drops null emissions and forwards each non-null coordinate pair in order, giving downstream
 * collectors a non-nullable type.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonNullPairFlow(private val source: Flow<Pair<Float, Float>?>) :
    Flow<Pair<Float, Float>> {
    override suspend fun collect(collector: FlowCollector<Pair<Float, Float>>) = source
        .collect {
            if (it != null) {
                collector.emit(it)
            }
        }
}
