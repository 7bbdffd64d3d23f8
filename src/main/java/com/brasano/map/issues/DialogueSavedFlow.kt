/*
 * Exposes an Issue flow as a Flow<Saved>; upstream is subscribed only when collected, and
 * cancellation or errors from either side propagate through collect.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.map.issues.EditIssueVm.Result.Saved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialogueSavedFlow(
    private val flow: Flow<Issue>
) : Flow<Saved> {
    override suspend fun collect(collector: FlowCollector<Saved>) {
        flow.collect(DialogueSavedCollector(
            collector = collector
        ))
    }
}
