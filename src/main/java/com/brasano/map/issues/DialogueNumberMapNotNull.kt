/*
 * Drains a Number flow into a Flow<Void> that emits nothing; each value only has toInt called and
 * discarded.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialogueNumberMapNotNull(
    private val flow: Flow<Number>
) : Flow<Void> {
    override suspend fun collect(collector: FlowCollector<Void>) {
        flow.collect(DialogueNumberMapNotNullCollector(
            collector = collector
        ))
    }
}
