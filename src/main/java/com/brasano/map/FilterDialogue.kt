/*
 * Runs the map filter dialogue as a flow of FilterState values, each one built from the state last
 * emitted. All branches share one local state variable; click sources map to a copy of it with one
 * option toggled. Module changes and the reset source replace it with the initial state, and every
 * state from these branches is turned into a DataFilter and pushed to the view model. A separate
 * branch resets the state when the view model's filter becomes Noop, and it does not call
 * updateFilter. The returned flow carries the states from both branches.
 */
package com.brasano.map

import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform

fun filterDialogue(
    mapContextVm: MapContextVm,
    companies: List<Company>,
    sources: FilterSources
): Flow<FilterState> {
    // Every company starts enabled, and toSortedMap keeps the companies in Company's own ordering.
    val initialState = FilterState(
        companies = FilterState.Companies(companies.associateWith { true }.toSortedMap()),
    )
    // Holds the latest state for all branches; the variable is created once per call of
    // filterDialogue, not once per collection of the returned flow.
    var state: FilterState = initialState

    // Stores each state before it moves downstream, so the next click handler toggles from what
    // was last emitted.
    fun update(flow: Flow<FilterState>) = flow
        .onEach { state = it }

    return merge(
        // A cleared filter resets the dialogue to its initial state
        mapContextVm.dataFilter
            .transform<DataFilter, FilterState> {
                // Any other DataFilter is ignored. The state is assigned here directly because
                // this branch is not wrapped in update.
                if (it is DataFilter.Noop) {
                    state = initialState
                    emit(initialState)
                }
            },
        update(
            merge(
                mapContextVm.module.map {
                    when (it) {
                        Module.Todo -> initialState.copy(
                            issueStatus = initialState.issueStatus.copy(
                                releasedEnabled = false
                            )
                        )
                        else -> initialState
                    }
                },
                sources.generic.resetClicked.map {
                    initialState
                },
                sources.generic.priorityMinorClicked.map {
                    // Each toggle reads state at click time; clicking twice gives back the
                    // starting value.
                    state.copy(generic = state.generic.copy(priorityMinorEnabled = !state.generic.priorityMinorEnabled))
                },
                sources.generic.priorityMajorClicked.map {
                    state.copy(generic = state.generic.copy(priorityMajorEnabled = !state.generic.priorityMajorEnabled))
                },
                sources.generic.infosClicked.map {
                    state.copy(generic = state.generic.copy(infosEnabled = !state.generic.infosEnabled))
                },
                sources.buildingElementType.allClicked.map {
                    // An all-click disables every type only when all are enabled; a partly
                    // disabled set, for example one type off, becomes fully enabled.
                    state.copy(
                        buildingElementType = if (state.buildingElementType.allEnabled) FilterState.BuildingElementType.allDisabled() else FilterState.BuildingElementType.allEnabled()
                    )
                },
                sources.buildingElementType.typeClicked.map {
                    state.copy(buildingElementType = state.buildingElementType.toggle(it))
                },
                sources.issueStatus.allClicked.map {
                    state.copy(
                        issueStatus = if (state.issueStatus.allEnabled) FilterState.IssueStatus.allDisabled() else FilterState.IssueStatus.allEnabled()
                    )
                },
                sources.issueStatus.openClicked.map {
                    state.copy(issueStatus = state.issueStatus.copy(openEnabled = !state.issueStatus.openEnabled))
                },
                sources.issueStatus.rejectedClicked.map {
                    state.copy(issueStatus = state.issueStatus.copy(rejectedEnabled = !state.issueStatus.rejectedEnabled))
                },
                sources.issueStatus.releasedClicked.map {
                    state.copy(issueStatus = state.issueStatus.copy(releasedEnabled = !state.issueStatus.releasedEnabled))
                },
                sources.companies.allClicked.map {
                    // Same rule as the other all toggles: only a fully enabled company set gets
                    // disabled.
                    if (state.companies.allEnabled) {
                        state.copy(companies = state.companies.disableAll())
                    } else {
                        state.copy(companies = state.companies.enableAll())
                    }
                },
                sources.companies.companyClicked.map {
                    state.copy(companies = state.companies.toggle(it))
                },
                sources.companies.withoutCompanyClicked.map {
                    state.copy(companies = state.companies.toggleWithoutCompany())
                },
            )
        )
            .onEach { mapContextVm.updateFilter(it.toModel()) }
    )
}

/**
 * Maps to Noop when every option is enabled; otherwise each disabled option is listed as excluded,
 * e.g. only major priority off gives excludedPriorities = {Major}.
 */
private fun FilterState.toModel(): DataFilter {
    return if (allEnabled) {
        DataFilter.Noop
    } else {
        // When the without-company option is off, null is added to excludedCompanyIds to exclude
        // items that have no company.
        DataFilter.Excluding(
            excludedPriorities = setOfNotNull(
                IssuePriority.Major.takeIf { !generic.priorityMajorEnabled },
                IssuePriority.Minor.takeIf { !generic.priorityMinorEnabled },
            ),
            excludeStates = setOfNotNull(
                IssueState.Open.takeIf { !issueStatus.openEnabled },
                IssueState.Rejected.takeIf { !issueStatus.rejectedEnabled },
                IssueState.Released.takeIf { !issueStatus.releasedEnabled },
            ),
            excludeInfos = !generic.infosEnabled,
            excludeTypes = buildingElementType.enabled
                .filter { !it.value }
                .map { it.key }.toSet(),
            excludedCompanyIds = (
                    companies.enabled.filter { !it.value }
                        .map { it.key.companyId }
                        .toSet() +
                            if (companies.withoutCompanyEnabled) emptySet() else setOf(null)
                    )
        )
    }
}
