/*
 * Maps each Unit emission to the single Cancelled result object, so one upstream signal yields
 * exactly one Cancelled.
 */
package com.brasano.map.issues

import com.brasano.map.issues.EditIssueVm.Result.Cancelled
import kotlinx.coroutines.flow.FlowCollector

internal class DialogueCancelledCollector(
    private val collector: FlowCollector<Cancelled>
) : FlowCollector<Unit> {
    override suspend fun emit(it: Unit) {
        return collector.emit(Cancelled)
    }
}
