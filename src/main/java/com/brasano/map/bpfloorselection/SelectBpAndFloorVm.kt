/*
 * Runs a building-part and floor picker: previous and next clicks and floor picks become
 * selections on the shared map context, and changes to that context are turned into Result
 * snapshots for the view. The current building part and floor are always read from the map
 * context's latest view state, never stored here. All handlers are merged into one flow, and
 * Results come from the view-state, issue and module streams.
 */
package com.brasano.map.bpfloorselection

import androidx.lifecycle.ViewModel
import com.brasano.core.model.project.BuildingPart
import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.Floor
import com.brasano.db.dao.IssueCountsDao
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.util.flow.swallow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

class SelectBpAndFloorVm(
    private val mapContextVm: MapContextVm,
    private val issueCountsDao: IssueCountsDao
) : ViewModel() {

    fun dialogue(
        previousBpClicks: Flow<Unit>,
        nextBpClicks: Flow<Unit>,
        floorSelections: Flow<Int>,
    ) = flow {
        emitAll(merge(
            handleBpPreviousClicks(previousBpClicks),
            handleBpNextClicks(nextBpClicks),
            handleFloorSelections(floorSelections),
            handleExternalBpFloorSelections(),
            handleIssuesChanges(),
            handleModuleChanges()
        ))
    }

    /**
     * The index is found by matching the current part's id in the project list. At index 0,
     * previous gives -1, which the filter drops, so nothing is selected.
     */
    private fun handleBpPreviousClicks(clicks: Flow<Unit>) = clicks
        .map { currentBuildingPartIndex() - 1 }
        .filter { it >= 0 }
        .selectBuildingPartForIndex()

    private suspend fun currentBuildingPartIndex(): Int {
        val currentId = currentBuildingPart.id
        return project()
            .buildingParts
            .indexOfFirst { it.id == currentId }
    }

    private fun Flow<Int>.selectBuildingPartForIndex() = map { buildingPartForIndex(it) }
        .onEach { mapContextVm.select(Selection.BuildingPart(it)) }
        .swallow()

    private suspend fun buildingPartForIndex(index: Int) = project().buildingParts[index]

    /**
     * At lastIndex, next gives lastIndex + 1 and is dropped. If the current id is not in the list,
     * indexOfFirst gives -1, so next gives 0 and selects the first part.
     */
    private suspend fun handleBpNextClicks(clicks: Flow<Unit>) = clicks
        .map { currentBuildingPartIndex() + 1 }
        .filter { it <= project().buildingParts.lastIndex }
        .selectBuildingPartForIndex()

    /**
     * getOrNull ignores floor indexes outside the current part's floors, so nothing is selected
     * for them.
     */
    private fun handleFloorSelections(floorSelections: Flow<Int>) = floorSelections
        .onEach { index ->
            currentBuildingPart.floors.getOrNull(index)?.let { mapContextVm.select(Selection.Floor(it)) }
        }
        .swallow()

    private val currentBuildingPart get() = mapContextVm.viewState.value.buildingPart

    private val currentFloor get() = mapContextVm.viewState.value.floor

    /**
     * Emits only when the pair of building part id and floor id changes, so other view-state
     * updates do not rebuild the Result.
     */
    private fun handleExternalBpFloorSelections() = mapContextVm.viewState
        .distinctUntilChangedBy { it.buildingPart.id to it.floor.id }
        .map { it.buildingPart to it.floor }
        .map { (bp, floor) -> buildingPartResult(bp, floor) }

    private suspend fun project() = mapContextVm.project()

    /**
     * drop(1) skips the first emitted value. Each later issue change rebuilds the Result for the
     * current part and floor.
     */
    private fun handleIssuesChanges() = mapContextVm.issueChanges()
        .drop(1)
        .map { buildingPartResult() }

    private fun handleModuleChanges() = mapContextVm.module
        .drop(1)
        .map { buildingPartResult() }

    private suspend fun buildingPartResult(
        bp: BuildingPart = currentBuildingPart,
        floor: Floor = currentFloor
    ): Result {
        // Example: with 3 parts and the shown part at index 2, hasPrevious is true and hasNext is
        // false. Counts fall back to an empty list when the issue counts hold no entry for this
        // part.
        val index = project().buildingParts.indexOfFirst { it.id == bp.id }
        return Result(
            buildingParts = project().buildingParts,
            currentBuildingPartId = bp.id,
            currentFloorId = floor.id,
            // Element counts are looked up for the building part shown.
            currentBpFloorElementCounts = issueCountsDao.getIssueCounts(project())
                .buildingParts[bp.id]
                ?.floors?.values?.map { it.counts } ?: emptyList(),
            hasPrevious = index > 0,
            hasNext = index < project().buildingParts.lastIndex
        )
    }

    data class Result(
        val buildingParts: List<BuildingPart>,
        val currentBuildingPartId: String,
        val currentFloorId: String,
        val currentBpFloorElementCounts: List<ElementCounts>,
        val hasPrevious: Boolean,
        val hasNext: Boolean,
    ) {
        /**
         * Null when the id matches no listed part.
         */
        val currentBuildingPart = buildingParts.firstOrNull { it.id == currentBuildingPartId }
    }
}
