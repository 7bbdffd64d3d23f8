/*
 * Drives a dialogue for creating or editing a building element on the map by merging several input
 * flows into one stream of results. The merged flows share two local variables: the element as
 * first loaded and the element as currently edited. Loading sets both, while coordinate,
 * description and type inputs change only the current copy. Coordinate updates toggle saving, back
 * clicks cancel, and a save click creates or updates the element through the repository before
 * emitting Saved.
 */
package com.brasano.map.buildingelements

import androidx.lifecycle.ViewModel
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.parent
import com.brasano.core.model.project.copyWithType
import com.brasano.map.MapContextVm
import com.brasano.repo.BuildingElementRepo
import com.brasano.util.flow.swallow
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest

class EditBuildingElementVm(private val mapContextVm: MapContextVm, private val beRepo: BuildingElementRepo): ViewModel() {
    sealed class Result {
        /**
         * Carries the loaded element with its parent and whether it can be placed on the map; it
         * is emitted once, when loading finishes.
         */
        class BuildingElement(val value: com.brasano.core.model.project.BuildingElement, val parent: com.brasano.core.model.project.BuildingElement, val locatable: Boolean) : Result() {
            /**
             * Same list that typeSelections indices are looked up in, so a position picked from it
             * maps straight to a type.
             */
            val types = TYPES
        }

        object Saved : Result()
        object Cancelled : Result()
        object EnableSave : Result()
        object DisableSave : Result()
    }

    /**
     * Each call gets its own pair of state variables, so state is not shared between dialogues.
     */
    fun dialogue(descriptions: Flow<CharSequence>, typeSelections: Flow<Int>, backClicks: Flow<Unit>, saveClicks: Flow<Unit>): Flow<Result> {
        // State of the element being edited, shared by the flows of this dialogue
        var initialBuildingElement: BuildingElement? = null
        // Stays null until the load branch emits, so descriptions, types or coordinates arriving
        // earlier change nothing.
        var currentBuildingElement: BuildingElement? = null

        return merge(
            mapContextVm.coords
                .filter { currentBuildingElement?.let { isLocatable(it) } ?: false }
                .map { coords ->
                    if(coords != null) {
                        // Geometry is stored as text joined by a comma, e.g. a pair of 12 and 34
                        // becomes "12,34".
                        currentBuildingElement = currentBuildingElement?.copy(geometry = "${coords.first},${coords.second}")
                    }
                    // In create mode, saving needs a position, so null coordinates disable it; in
                    // other modes it stays enabled.
                    if(mapContextVm.mode.value is MapContextVm.Mode.Write.Create) {
                        if(coords != null) Result.EnableSave else Result.DisableSave
                    } else Result.EnableSave
                },

            descriptions.onEach { currentBuildingElement = currentBuildingElement?.copy(description = it.toString()) }.swallow(),

            typeSelections
                .onEach { i ->
                    TYPES.getOrNull(i)?.let { entityType ->
                        currentBuildingElement = currentBuildingElement?.copyWithType(entityType)
                        (mapContextVm.mode.value as? MapContextVm.Mode.Write)?.let { mode ->
                            (mode.entityType as? MapContextVm.Mode.EntityType.BuildingElement)?.let {
                                // Keeps the map mode's entity type in step with the chosen type,
                                // but only while the mode is a write mode for a building element.
                                mapContextVm.mode.value = mode.withType(it.copy(type = entityType))
                            }
                        }
                    }
                }
                .swallow(),

            backClicks.map { Result.Cancelled },

            saveClicks
                .mapNotNull { currentBuildingElement }
                .onEach { buildingElement ->
                    val project = mapContextVm.project()
                    // New elements are inserted and the map invalidated; existing ones are written
                    // only if they differ from the loaded state by equality.
                    when(buildingElement.syncState) {
                        SyncState.Created -> {
                            beRepo.create(project, buildingElement)
                            mapContextVm.invalidate()
                        }
                        else -> {
                            // With no change, no update is made, yet Saved is still emitted.
                            if(currentBuildingElement != initialBuildingElement) {
                                beRepo.update(project, buildingElement)
                            }
                        }
                    }
                }
                .map { Result.Saved },

            flowOf(Unit)
                .transformLatest { emitAll(if(mapContextVm.mode.value is MapContextVm.Mode.Write.Create) {
                    // Create mode needs a current room, because the new element gets that room,
                    // the view's building part and floor, a random id, the MonitoringPoint type
                    // and the Created state.
                    mapContextVm.latestRoom!!.let { room ->
                        mapContextVm.viewState.value.let { vs -> vs.buildingPart to vs.floor }.let { (part, floor) ->
                            flowOf(BuildingElement(
                                UUID.randomUUID().toString(),
                                room.id,
                                mapContextVm.projectId,
                                part.id,
                                part.description,
                                null,
                                "",
                                floor.id,
                                floor.description,
                                false,
                                BuildingElement.Type.MonitoringPoint.code(),
                                "",
                                null,
                                null,
                                0,
                                SyncState.Created
                            ))
                        }
                    }
                } else mapContextVm.viewState.map { it.buildingElement }) }
                .take(1)
                .filterNotNull()
                .transformLatest { emitAll(if(mapContextVm.mode.value is MapContextVm.Mode.Write.Create) flowOf(it) else mapContextVm.buildingElement(it.id)) }
                .filterNotNull()
                .mapNotNull { buildingElement -> buildingElement.parent(mapContextVm.project())?.let { initialBuildingElement = buildingElement; currentBuildingElement = buildingElement; Result.BuildingElement(buildingElement, it, isLocatable(buildingElement)) } }
        )
    }

    /**
     * Only newly created elements are locatable, so coordinate updates never move an existing
     * element.
     */
    private fun isLocatable(element: BuildingElement): Boolean = element.syncState == SyncState.Created

    /**
     * Read once, when the view model is built.
     */
    val module = mapContextVm.latestModule

    companion object {
        /**
         * Room is left out, so selection indices point into this shorter list; getOrNull ignores
         * out-of-range indices.
         */
        private val TYPES = BuildingElement.Type.values().filter { it != BuildingElement.Type.Room }
    }
}
