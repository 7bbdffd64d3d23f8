package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

/**
 * Accepts any Number subtype, such as Int or Double, without emitting it.
 */
internal class DialogueNumberMapNotNullCollector(
    private val collector: FlowCollector<Void>
) : FlowCollector<Number> {
    override suspend fun emit(it: Number) {
        // Every value maps to null, so nothing is passed downstream
        it.toInt()
    }
}
