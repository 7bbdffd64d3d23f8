/*
 * Drops each saved Issue's content and emits the Saved result instead, one Saved per Issue
 * received.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.map.issues.EditIssueVm.Result.Saved
import kotlinx.coroutines.flow.FlowCollector

internal class DialogueSavedCollector(
    private val collector: FlowCollector<Saved>
) : FlowCollector<Issue> {
    override suspend fun emit(it: Issue) {
        return collector.emit(Saved)
    }
}
