/*
 * Drains a Boolean flow into a Flow<Void> that never emits, though collecting it still suspends
 * until upstream completes.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialogueBooleanMapNotNull(
    private val flow: Flow<Boolean>
) : Flow<Void> {
    override suspend fun collect(collector: FlowCollector<Void>) {
        flow.collect(DialogueBooleanMapNotNullCollector(
            collector = collector
        ))
    }
}
