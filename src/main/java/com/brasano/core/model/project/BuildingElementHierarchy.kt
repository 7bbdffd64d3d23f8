/*
 * Links non-room elements to the room whose id equals their parentId, as a one-level index in both
 * directions. Elements are split into rooms and others and matched, then each child list is sorted
 * before the maps are handed to BuildingElementHierarchy.
 */
package com.brasano.core.model.project

class BuildingElementHierarchy(
    val parentFor: Map<String, BuildingElement>,
    val childrenFor: Map<String, List<BuildingElement>>,
)

fun Iterable<BuildingElement>.calculateBuildingElementHierarchy(): BuildingElementHierarchy =
    calculateHierarchy().toImmutable()

private fun Iterable<BuildingElement>.calculateHierarchy(): MutableBuildingElementHierarchy {
    val (rooms, others) = partition { it.isRoom }

    return MutableBuildingElementHierarchy().apply {
        for (room in rooms) {
            // Elements whose parentId names no room, and all rooms, appear in neither map.
            others.filter { it.parentId == room.id }.forEach { item ->
                parentFor[item.id] = room
                childrenFor.getOrPut(room.id) { mutableListOf() } += item
            }
        }
        sort(this)
    }
}

private fun sort(hierarchy: MutableBuildingElementHierarchy) {
    hierarchy.childrenFor.forEach { (_, value) ->
        val sortOrder =
            compareBy<BuildingElement> { it.type }.thenBy { it.id }

        value.sortWith { a, b -> sortOrder.compare(a, b) }
    }
}

private fun MutableBuildingElementHierarchy.toImmutable(): BuildingElementHierarchy =
    BuildingElementHierarchy(parentFor, childrenFor)
