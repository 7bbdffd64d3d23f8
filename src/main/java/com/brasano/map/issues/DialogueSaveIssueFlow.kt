/*
 * Turns save signals into Issue? values read from a ref rather than from upstream, so each result
 * depends on when its signal arrives relative to edits.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialogueSaveIssueFlow(
    private val flow: Flow<Unit>,
    private val currentIssue: Ref.ObjectRef<Issue?>
) : Flow<Issue?> {
    override suspend fun collect(collector: FlowCollector<Issue?>) {
        flow.collect(DialogueSaveIssueCollector(
            collector = collector,
            currentIssue = currentIssue
        ))
    }
}
