/*
 * Emits the issue the dialogue shows: the given issue itself while creating, otherwise the map
 * context's flow for that issue's id.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.map.MapContextVm
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class DialogueIssueFlow(private val vm: EditIssueVm) {

    suspend operator fun invoke(emitter: FlowCollector<Issue?>, issueId: Issue) {
        val flow = when (vm.mapContextVm.mode.value) {
            is MapContextVm.Mode.Write.Create -> flowOf(issueId)
            else -> vm.mapContextVm.issue(issueId.id)
        }
        emitter.emitAll(flow)
    }
}
