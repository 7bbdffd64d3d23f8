/*
 * Casts each upstream value to Number and converts it to Int. A non-Number value throws
 * ClassCastException.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialogueNumberMapNotNullCollector(
    private val collector: FlowCollector<Void?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as Number).toInt()
    }
}
