/*
 * Feeds the map's detail dialogue for a selected building element that is not a room, and deletes
 * elements. The dialogue flow starts from MapContextVm's view state, follows the selected
 * element's live updates and adds its parent in the current building part and floor. Edit and
 * delete flags come from the element's sync state and the repository's issue count. Deleting
 * writes to the repository, moves the selection to the parent and then invalidates the map
 * context.
 */
package com.brasano.map.buildingelements

import androidx.lifecycle.ViewModel
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.parent
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.repo.BuildingElementRepo
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.transformLatest

class BuildingElementDetailVm(
    private val mapContextVm: MapContextVm,
    private val beRepo: BuildingElementRepo
) : ViewModel() {

    val module: Module
        get() = mapContextVm.latestModule

    /**
     * transformLatest drops the previous element's subscription when the selection changes, so
     * only the newest selection's updates reach Result.
     */
    fun dialogue() =
        mapContextVm.viewState.mapNotNull { it.buildingElement }
            .filter { !it.isRoom }
            .transformLatest { emitAll(mapContextVm.buildingElement(it.id)) }
            .filterNotNull()
            .map {
                // Building part and floor are read from the view state at mapping time, not from
                // the emission that triggered it.
                val (bp, f) = mapContextVm.viewState.value.let { it.buildingPart to it.floor }
                val hierarchy = mapContextVm.project().buildingElementHierarchy(bp.id, f.id)
                val parent = hierarchy.parentFor[it.id]
                val allowEdit = it.syncState == SyncState.Created
                // Only elements in the Created state with zero recorded issues may be deleted.
                val allowDelete =
                    it.syncState == SyncState.Created &&
                            beRepo.issueCount(it.id) == 0L
                Result(
                    it,
                    parent,
                    allowEdit,
                    allowDelete
                )
            }

    suspend fun project(): Project {
        return mapContextVm.project()
    }

    suspend fun selectBuildingElement(buildingElement: BuildingElement) {
        mapContextVm.select(Selection.BuildingElement(buildingElement))
    }

    suspend fun delete(element: BuildingElement) {
        beRepo.delete(element.id)
        // With no parent, both the issue and building element selections are cleared.
        val parent = element.parent(project())
        mapContextVm.select(
            if (parent == null)
                Selection.Deselection.IssueAndBuildingElement
            else
                Selection.BuildingElement(parent)
        )
        mapContextVm.invalidate()
    }

    data class Result(
        val buildingElement: BuildingElement,
        val parent: BuildingElement?,
        val allowEdit: Boolean,
        val allowDelete: Boolean
    )
}
