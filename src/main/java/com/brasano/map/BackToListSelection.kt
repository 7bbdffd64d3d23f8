package com.brasano.map

import com.brasano.core.model.project.Module
import com.brasano.core.model.project.parent

/**
 * Updates the map selection when going back from a detail to the list of the given module.
 */
internal suspend fun MapActivity.selectBackToList(module: Module) {
    when (module) {
        Module.ElementCreator -> {
            // select the parent of the displayed element
            val element = mapContextVm.viewState.value.buildingElement ?: return
            // Leaves the selection unchanged when the displayed element has no parent in the
            // current project.
            val parent = element.parent(mapContextVm.project()) ?: return
            mapContextVm.select(Selection.BuildingElement(parent))
        }
        // Housekeeping clears both issue and element; other modules clear only the issue.
        Module.Housekeeping -> mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
        else -> mapContextVm.select(Selection.Deselection.Issue)
    }
}
