/*
 * Picks the issue flow for a module and an optional company id, then forwards everything that flow
 * emits into the given collector until it completes.
 */
package com.brasano.map

import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

class SpecialFlatMapAction(
    private val vm: DefaultMapContextVm
) {
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        pair: Pair<Module, String?>
    ) {
        val (module, companyId) = pair
        val flow = when (module) {
            Module.Quality -> vm.issueRepo.findAllForProjectAndCompany(
                issueType = IssueType.Defect,
                projectId = vm.projectId,
                companyId = null
            )
            Module.Todo -> vm.issueRepo.findAllForProjectAndCompany(
                issueType = null,
                projectId = vm.projectId,
                companyId = companyId
            )
            Module.Info -> vm.issueRepo.findAllForProjectAndCompany(
                issueType = IssueType.Info,
                projectId = vm.projectId,
                companyId = null
            )
            // Housekeeping completes without emitting, whereas ElementCreator emits a single empty
            // list, so downstream still gets one value.
            Module.Housekeeping -> emptyFlow()
            Module.ElementCreator -> flowOf(emptyList())
        }

        return collector.emitAll(
            flow = flow
        )
    }
}
