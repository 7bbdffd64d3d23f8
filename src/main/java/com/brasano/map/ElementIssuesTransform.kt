/*
 * Picks, per module and company-id pair, the issue stream for one building element and forwards
 * all its items to the collector.
 */
package com.brasano.map

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * `flatMapLatest` lambda for the element issue flow.
 */
internal class ElementIssuesTransform(
    private val vm: DefaultMapContextVm,
    private val id: String
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, it: Pair<Module, String?>) {
        val flow: Flow<Any?> = when (it.first) {
            // Emits one empty list, then completes.
            Module.ElementCreator -> flowOf(emptyList<Issue>())
            // Unlike ElementCreator, this completes without emitting, so the collector gets no
            // list for this module.
            Module.Housekeeping -> emptyFlow()
            Module.Todo -> vm.issueRepo.findAllForBuildingElementAndCompany(
                null, vm.projectId, id, it.second
            )
            // Info and Quality pass no company id and filter by issue type.
            Module.Info -> vm.issueRepo.findAllForBuildingElementAndCompany(
                IssueType.Info, vm.projectId, id, null
            )
            Module.Quality -> vm.issueRepo.findAllForBuildingElementAndCompany(
                IssueType.Defect, vm.projectId, id, null
            )
        }
        // Returns only once the chosen flow completes.
        collector.emitAll(flow)
    }
}
