/*
 * Exposes a Unit flow as a Flow<Cancelled>; collecting it subscribes upstream through
 * DialogueCancelledCollector, so nothing runs until collect is called.
 */
package com.brasano.map.issues

import com.brasano.map.issues.EditIssueVm.Result.Cancelled
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialogueCancelledFlow(
    private val flow: Flow<Unit>
) : Flow<Cancelled> {
    override suspend fun collect(collector: FlowCollector<Cancelled>) {
        flow.collect(DialogueCancelledCollector(
            collector = collector
        ))
    }
}
