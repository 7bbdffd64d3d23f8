/*
 * Turns each module and company-id pair into the matching issue stream for one BP and floor, then
 * forwards every item of that stream to the collector.
 */
package com.brasano.map

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class BpAndFloorIssuesTransform(
    private val vm: DefaultMapContextVm,
    private val bpId: String,
    private val floorId: String
) {
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        pair: Pair<Module, String?>
    ) {
        val flow: Flow<Any?> = when (pair.first) {
            Module.Todo -> vm.issueRepo.findAllForBpFloorAndCompany(
                null, vm.projectId, bpId, floorId, pair.second
            )
            // Info and Quality pass no company id and narrow by issue type only.
            Module.Info -> vm.issueRepo.findAllForBpFloorAndCompany(
                IssueType.Info, vm.projectId, bpId, floorId, null
            )
            Module.Quality -> vm.issueRepo.findAllForBpFloorAndCompany(
                IssueType.Defect, vm.projectId, bpId, floorId, null
            )
            // Other modules show no issues here.
            else -> flowOf(emptyList<Issue>())
        }
        // Suspends until the chosen flow completes; the else branch ends after one empty list.
        collector.emitAll(flow)
    }
}
