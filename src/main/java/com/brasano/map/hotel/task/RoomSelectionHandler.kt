/*
 * Sets vm's current room to the given element, which checklist collectors read when they emit.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.project.BuildingElement

internal class RoomSelectionHandler(
    private val vm: HousekeepingTaskVm,
) : suspend (BuildingElement) -> Unit {

    override suspend fun invoke(element: BuildingElement) {
        vm.vmState.currentRoom = element
    }
}
