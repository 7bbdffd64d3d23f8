/*
 * Turns the building-elements screen's UI event flows into one stream of Result values. dialogue
 * runs each event's side effect on mapContextVm, then merges the reload triggers into
 * currentSelectionToBuildingElements. That function rereads the current floor and parent element
 * from the view state and switches to the matching element source. currentFilter and
 * currentContext are written in the onEach handlers and read by that lookup, so each handler must
 * update them before its event reaches the lookup.
 */
package com.brasano.map.buildingelements

import androidx.lifecycle.ViewModel
import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.BuildingElementHierarchy
import com.brasano.map.ListContext
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.sync.ForceRefreshFields
import com.brasano.util.flow.swallow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest

class BuildingElementsVm(
  private val mapContextVm: MapContextVm
) : ViewModel() {

  /**
   * Picks the element source when no parent element is selected: Floor reads the current building
   * part and floor, and Project reads the whole project.
   */
  private enum class Filter {
    Floor,
    Project
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  fun dialogue(
    refreshes: Flow<Unit>,
    localRefreshes: Flow<Unit>,
    buildingElementSelected: Flow<BuildingElement>,
    buildingElementLocated: Flow<BuildingElement>,
    floorFilterSelected: Flow<Unit>,
    projectFilterSelected: Flow<Unit>,
    dataFilterResets: Flow<Unit>
  ): Flow<Result> {
    // onEach runs before the event goes downstream, so the forced backend sync starts before the
    // list reloads.
    val refreshResults =
        refreshes.onEach { mapContextVm.syncFromBackend(ForceRefreshFields(true)) }

    val elementSelectedResults =
        buildingElementSelected.onEach {
          mapContextVm.select(Selection.BuildingElement(it))
        }

    val elementLocatedResults = buildingElementLocated.onEach {
      mapContextVm.locateBuildingElement(it)
    }.swallow()

    // The filter and context are set before the event triggers the reload, so the lookup already
    // sees Filter.Floor.
    val mapFilterSelectedResult =
        floorFilterSelected.onEach {
          currentFilter = Filter.Floor
          currentContext = ListContext.Floor

          mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
        }

    val projectFilterSelectedResult =
        projectFilterSelected.onEach {
          currentFilter = Filter.Project
          currentContext = ListContext.Project

          mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
        }

    // A selected parent gives a context typed by that element. Clearing the parent falls back to
    // the current filter's context. If viewState replays its current value, as a StateFlow does,
    // this flow also drives the first load, since floors and activeFilters drop their first
    // values.
    val buildingElementSelectionResults = parentElements.onEach { be ->
      currentContext = be?.let { ListContext.BuildingElement(it.type) }
          ?: run {
            when (currentFilter) {
              Filter.Floor -> ListContext.Floor
              Filter.Project -> ListContext.Project
            }
          }
    }

    // Maps each data filter to just its active filter count, for example three active filters
    // gives ActiveFilters(count = 3).
    val activeFilters =
        mapContextVm.dataFilter.map { result ->
          Result.ActiveFilters(
              count = result.activeFilterCount
          )
        }

    val dataFilterResetResults = dataFilterResets.onEach {
      mapContextVm.updateFilter(DataFilter.Noop)
    }.swallow()

    // activeFilters is emitted as its own result, and its later changes also reload the elements;
    // drop(1) skips the first value.
    // One lookup for all triggers, so each trigger drops the previous trigger's element flow.
    return merge(
        currentSelectionToBuildingElements(merge(
            localRefreshes,
            // skip the current floor, react only to floor changes
            floors.drop(1),
            refreshResults,
            elementSelectedResults,
            mapFilterSelectedResult,
            projectFilterSelectedResult,
            buildingElementSelectionResults,
            activeFilters.drop(1),
        )),
        elementLocatedResults,
        activeFilters,
        dataFilterResetResults
    )
  }

  /**
   * These are shared between the event handlers and the lookup, and they are not kept in the view
   * state.
   */
  private var currentFilter: Filter = Filter.Floor
  private var currentContext: ListContext = ListContext.Floor

  /**
   * The following getters read the view state each time they are called, so the lookup always uses
   * the current values rather than those carried by the trigger.
   */
  private val lastBuildingPart
    get() = mapContextVm.viewState.value.buildingPart

  private val lastFloor
      get() = mapContextVm.viewState.value.floor

  private val lastParentElement
      get() = mapContextVm.viewState.value.buildingElement

  /**
   * distinctUntilChanged makes this emit only when the floor really changes, not on every view
   * state update.
   */
  private val floors =
      mapContextVm.viewState.map { it.floor }.distinctUntilChanged()

  private val parentElements =
      mapContextVm.viewState.map { it.buildingElement }.distinctUntilChanged()

  sealed class Result {
    data class Elements(
        val parent: BuildingElement? = null,
        val elements: List<BuildingElement>,
        val hierarchy: BuildingElementHierarchy,
        val context: ListContext
    ) : Result()
    data class ActiveFilters(val count: Int) : Result()
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  private fun <T> currentSelectionToBuildingElements(selection: Flow<T>): Flow<Result> {
    // transformLatest cancels the previous emitAll when any new trigger arrives, so an older
    // element flow cannot overwrite a newer one. The trigger's value is ignored.
    return selection.transformLatest {
      val floor = lastFloor
      val parentElement = lastParentElement

      val flow = parentElement?.let {
        mapContextVm.childrenFor(it.id)
      } ?: run {
        when (currentFilter) {
          Filter.Floor ->
            mapContextVm.buildingElementsForBpAndFloor(floor.buildingPartId, floor.id)
          Filter.Project ->
            mapContextVm.buildingElements()
        }
      }

      emitAll(flow)
    }.map { buildingElements ->
      val parentElement = lastParentElement
      // The hierarchy is rebuilt for every emitted list from the current building part and floor.
      val project = mapContextVm.project()

      Result.Elements(
          parent = parentElement,
          elements = buildingElements,
          hierarchy = project.buildingElementHierarchy(lastBuildingPart.id, lastFloor.id),
          context = currentContext
      )
    }
  }
}
