/*
 * Casts each upstream value to a nullable Unit. Null passes, and any other non-Unit value throws
 * ClassCastException.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialogueUnitMapNotNullCollector(
    private val collector: FlowCollector<Void?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        value as Unit?
    }
}
