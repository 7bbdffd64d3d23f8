/*
 * Supplies the issue a dialogue edits. In create mode it builds one new draft issue from the
 * latest building element and the current user. Otherwise it follows the issue held in the map
 * context's view state. Either way the chosen flow is passed to the caller's collector, and the
 * call suspends until that flow completes.
 */
package com.brasano.map.issues

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Person
import com.brasano.map.MapContextVm
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

class DialogueModeFlow(private val vm: EditIssueVm) {

    suspend operator fun invoke(emitter: FlowCollector<Issue?>, issue: Unit) {

        // The mode is read once, when invoked, so a later change of mode does not switch the flow
        // already chosen.
        val issueFlow = when (vm.mapContextVm.mode.value) {
            is MapContextVm.Mode.Write.Create -> {
                // Create mode expects a building element to be set; if it is null, the !! throws a
                // NullPointerException before anything is emitted.
                val buildingElement = vm.mapContextVm.latestBuildingElement!!
                // A fresh random UUID serves as the draft's backendId, so each invocation builds a
                // distinct issue.
                val issueId = UUID.randomUUID().toString()
                // Emits a single draft with these defaults: Minor priority, Open state, empty
                // description and number, no coordinates, and a creation time truncated to whole
                // seconds.
                flowOf(
                    Issue(
                        backendId = issueId,
                        type = when (vm.module) {
                            // Only the Info module yields Info issues; every other module gets
                            // Defect.
                            Module.Info -> IssueType.Info
                            else -> IssueType.Defect
                        },
                        number = "",
                        buildingElementId = buildingElement.id,
                        buildingElementNrInternal = buildingElement.numberInternal,
                        buildingElementType = buildingElement.typeStr,
                        creator = vm.userDao.requireCurrentUser().let { user ->
                            Person(
                                id = user.id,
                                firstName = user.firstName,
                                lastName = user.lastName,
                            )
                        },
                        priority = IssuePriority.Minor,
                        state = IssueState.Open,
                        stateChangeDate = null,
                        creationDate = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS),
                        description = "",
                        comment = null,
                        coords = null,
                        assignedCompanyId = null,
                        inventoryCategoryId = null,
                        inventoryCategoryBackendId = null,
                        inventoryCategoryName = null,
                        syncState = SyncState.Created
                    )
                )
            }
            else -> {
                // Each view-state update emits its issue, which may be null, so the dialogue
                // tracks the map context's current issue for as long as it collects.
                vm.mapContextVm.viewState
                    .map { it.issue }

            }
        }
        emitter.emitAll(issueFlow)
    }
}
