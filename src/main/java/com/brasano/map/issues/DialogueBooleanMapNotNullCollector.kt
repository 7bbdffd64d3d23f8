package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

/**
 * Accepting each value lets the upstream flow move on to the next.
 */
internal class DialogueBooleanMapNotNullCollector(
    private val collector: FlowCollector<Void>
) : FlowCollector<Boolean> {
    override suspend fun emit(it: Boolean) {
        // Every value maps to null, so nothing is passed downstream
    }
}
