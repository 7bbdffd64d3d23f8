/*
 * Cold flow that turns description text into save-state results, building a fresh collector on
 * every collect; passing the same ref to DialogueSaveIssueFlow lets a later save emit the edited
 * issue.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialogueDescriptionFlow(
    private val flow: Flow<CharSequence>,
    private val currentIssue: Ref.ObjectRef<Issue?>,
    private val vm: EditIssueVm
) : Flow<EditIssueVm.Result> {
    override suspend fun collect(collector: FlowCollector<EditIssueVm.Result>) {
        flow.collect(DialogueDescriptionCollector(
            collector = collector,
            currentIssue = currentIssue,
            vm = vm
        ))
    }
}
