package com.brasano.map

import com.brasano.core.model.project.Issue
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Raw `List<Issue>` → [IssueFilterFlow] with the *current* `vm.project()` and `vm.dataFilter`.
 */
internal class FilterIssuesTransform(
    private val vm: DefaultMapContextVm
) {
    /**
     * emitAll returns only after the filter flow completes. vm.dataFilter, like project(), is read
     * once per emission.
     */
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        issues: List<Issue>
    ) {
        // project() is read per emission.
        val project = vm.project()
        collector.emitAll(
            IssueFilterFlow(vm.dataFilter, issues, project)
        )
    }
}
