/*
 * Turns user actions and map state into a stream of issue-list results. In dialogue, refresh,
 * floor, filter and building-element triggers merge into one stream, and currentSelectionToIssues
 * maps each trigger with transformLatest to a lookup chosen from the current view state and
 * filter, cancelling the lookup before it. toIssuesAndImagesResults emits each list with its
 * context, then image results. The trigger branches write currentFilter and currentContext before
 * their emissions reach the lookup, which reads them.
 */
package com.brasano.map.issues

import androidx.lifecycle.ViewModel
import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Issue
import com.brasano.images.ImageRepo
import com.brasano.map.ListContext
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.sync.ForceRefreshFields
import com.brasano.util.flow.swallow
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class IssuesVm(
    private val mapContextVm: MapContextVm,
    private val imageRepo: ImageRepo,
) : ViewModel() {

    sealed class Result {
        data class Issues(
            val value: List<Pair<Issue, BuildingElement?>>,
            val context: ListContext,
            val forBuildingElement: BuildingElement? = null,
        ) : Result()
        data class Image(val value: IssuesVm.Image) : Result()
        data class ActiveFilters(val count: Int) : Result()
    }

    /**
     * Remembers whether floor or project scope was last chosen, so clearing a building element can
     * restore the matching context and lookup.
     */
    private enum class Filter {
        Floor,
        Project,
    }

    data class Image(val issueId: String, val file: File)

    private val projectId = mapContextVm.projectId
    private val currentFloor = mapContextVm.viewState
        .map { it.floor }
        .distinctUntilChanged()
    private val currentBuildingElement = mapContextVm.viewState
        .map { it.buildingElement }
        .distinctUntilChanged()

    /**
     * Read lazily through a lambda when an Issues result is built, so it reflects the latest
     * trigger's update, not the value at subscription.
     */
    private var currentContext: ListContext = ListContext.Floor
    private var currentFilter = Filter.Floor

    /**
     * Only the inner trigger merge yields Issues and Image results. Its floor and dataFilter
     * branches drop their first value, so only later changes reload, while currentBuildingElement
     * keeps its first value and starts the initial load.
     */
    fun dialogue(
        refreshes: Flow<Unit>,
        localRefreshes: Flow<Unit>,
        issueSelected: Flow<Issue>,
        issueLocated: Flow<Issue>,
        floorFilterSelected: Flow<Unit>,
        projectFilterSelected: Flow<Unit>,
        dataFilterResets: Flow<Unit>,
    ): Flow<Result> = merge(
        // One lookup for all triggers, so each trigger drops the previous trigger's subscription.
        merge(
            localRefreshes,
            currentFloor
                .drop(1),
            refreshes
                .onEach { mapContextVm.syncFromBackend(ForceRefreshFields(issues = true)) },
            floorFilterSelected
                .onEach {
                    // Set before the emission passes on, since the lookup it triggers reads
                    // currentFilter to choose its query.
                    currentFilter = Filter.Floor
                    currentContext = ListContext.Floor
                    mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
                },
            projectFilterSelected
                .onEach {
                    currentFilter = Filter.Project
                    currentContext = ListContext.Project
                    mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
                },
            currentBuildingElement
                .onEach {
                    // Example: with project scope chosen, selecting an element gives
                    // BuildingElement(type) and an element-only lookup, and clearing it to null
                    // restores ListContext.Project and all project issues.
                    currentContext = if (it != null) {
                        ListContext.BuildingElement(it.type)
                    } else {
                        when (currentFilter) {
                            Filter.Floor -> ListContext.Floor
                            Filter.Project -> ListContext.Project
                        }
                    }
                },
            mapContextVm.dataFilter
                .map { Result.ActiveFilters(it.activeFilterCount) }
                .drop(1),
        ).currentSelectionToIssues(),
        issueSelected
            .onEach { mapContextVm.select(Selection.Issue(it)) }
            .swallow(),
        issueLocated
            .onEach { mapContextVm.locateIssue(it) }
            .swallow(),
        mapContextVm.dataFilter
            .map { Result.ActiveFilters(it.activeFilterCount) },
        dataFilterResets
            .onEach {
                // The dataFilter branch above turns any resulting filter emission into a reload.
                mapContextVm.updateFilter(DataFilter.Noop)
            }
            .swallow()
    )

    private fun <T> Flow<T>.currentSelectionToIssues(): Flow<Result> {
        return toIssuesAndImagesResults(
            this.transformLatest<T, List<Issue>> {
                // Reads the view state at trigger time rather than the trigger's value, so every
                // trigger type runs the same lookup, and a selected building element overrides the
                // floor or project filter.
                val viewState = mapContextVm.viewState.value
                val floor = viewState.floor
                val buildingElement = viewState.buildingElement

                val issuesFlow = if (buildingElement != null) {
                    mapContextVm.issuesForElement(buildingElement.id)
                } else {
                    when (currentFilter) {
                        Filter.Floor -> mapContextVm.issuesForBpAndFloor(floor.buildingPartId, floor.id)
                        Filter.Project -> mapContextVm.issues()
                    }
                }

                emitAll(issuesFlow)
            }
        ) { currentContext }
    }

    private fun toIssuesAndImagesResults(
        issues: Flow<List<Issue>>,
        listContext: () -> ListContext,
    ): Flow<Result> {
        // transformLatest cancels the previous channelFlow when a newer list arrives, which also
        // stops its pending image lookups, so no image from an older list follows a newer one.
        return issues.transformLatest { issuesList ->
            emitAll(channelFlow {
                send(
                    Result.Issues(
                        value = issuesList.map { it to it.buildingElement(mapContextVm.project()) },
                        context = listContext(),
                        forBuildingElement = mapContextVm.viewState.value.buildingElement
                    )
                )
                // Images are sent after the list, one per issue that has one
                launch {
                    // Issues without an image send nothing, so an empty list yields only the
                    // Issues result.
                    issuesList.forEach { issue ->
                        imageRepo.find(projectId, issue)?.let { img ->
                            send(Result.Image(Image(issue.id, img)))
                        }
                    }
                }
            })
        }
    }
}
