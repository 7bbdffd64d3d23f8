/*
 * Casts each upstream value to a nullable Pair. Null passes, and any other non-Pair value throws
 * ClassCastException.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialoguePairMapNotNullCollector(
    private val collector: FlowCollector<Void?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        value as Pair<*, *>?
    }
}
