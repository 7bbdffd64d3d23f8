/*
 * Floor of a building part holding its elements keyed by id, with derived views computed lazily
 * once.
 */
package com.brasano.core.model.project

data class Floor(
    val id: String,
    val buildingPartId: String,
    val description: String,
    val buildingElementsMap: Map<String, BuildingElement>
) {
    val buildingElements: List<BuildingElement> by lazy {
        buildingElementsMap.values.toList()
    }

    /**
     * Elements lacking groupId or groupNumber are dropped; each group takes its first element's
     * number.
     */
    val roomGroupsMap: Map<String, RoomGroup> by lazy {
        buildingElements
            .filter { it.groupId != null && it.groupNumber != null }
            .groupBy { it.groupId!! }
            .mapValues { (groupId, elements) ->
                RoomGroup(
                    groupId,
                    elements.first().groupNumber!!,
                    elements
                )
            }
    }
}
