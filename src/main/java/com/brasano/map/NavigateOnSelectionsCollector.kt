/*
 * Turns each map ViewState into navigation on MapActivity, picking the list, details or edit
 * screen from the module the view model recorded last. No navigation happens while that module's
 * edit-detail fragment is visible.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.Module

import kotlinx.coroutines.flow.FlowCollector

class NavigateOnSelectionsCollector(
    private val activity: MapActivity,
) : FlowCollector<ViewState> {

    override suspend fun emit(viewState: ViewState) {
        val latestModule = activity.vm.latestModule
        val fragment = activity.editDetailFragment(latestModule)

        // A null fragment counts as not visible, so navigation goes ahead.
        if (fragment?.isVisible == true) return

        when (latestModule) {
            // With no element selected, or a Room selected, the list is shown. Any other element
            // type opens details.
            Module.ElementCreator -> when (viewState.buildingElement?.type) {
                null, BuildingElement.Type.Room ->
                    activity.backToListFragment()
                else ->
                    activity.goToDetails()
            }
            // The edit screen opens only when the room group has an id and
            // housekeepingTasksForRoomGroup returns non-null. Otherwise nothing happens, not even
            // a return to the list.
            Module.Housekeeping ->
                viewState.roomGroup?.groupId
                    ?.let {
                        activity
                            .mapContextVm
                            .housekeepingTasksForRoomGroup(it)
                            ?.let {
                                activity.goToEdit()
                            }
                    }
            else -> viewState.issue?.let { issue ->
                when (issue.state) {
                    // Completed issues return to the list and all other states open details. When
                    // no issue is selected, the elvis branch also returns to the list.
                    IssueState.Completed -> activity.backToListFragment()
                    else -> activity.goToDetails()
                }
            } ?: activity.backToListFragment()
        }
    }
}
