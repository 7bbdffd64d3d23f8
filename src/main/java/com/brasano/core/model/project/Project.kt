/*
 * Models a project as companies, inventory categories and a map of building parts, and lazily
 * derives sorted parts, a flat id-to-element map, an element list and room groups from it. Each
 * lazy view builds on the one before: buildingParts feeds buildingElementsMap, which feeds
 * buildingElements, which feeds roomGroupsMap. Per-floor element hierarchies are built on demand
 * and cached behind a coroutine mutex. The lookup extensions that use getValue throw on an unknown
 * id, and the others return null.
 */
package com.brasano.core.model.project

import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class Project(
    val id: String,
    val name: String,
    val deviceId: String?,
    val companies: List<Company>,
    val inventoryCategories: List<InventoryCategory>,
    val buildingPartsMap: Map<String, BuildingPart>
) {
    private val mutex = Mutex()
    /**
     * Body properties are outside the data class's equals and copy, so a copied project starts
     * with a new mutex and an empty cache.
     */
    private val floorBuildingElementHierarchyCache:
        MutableMap<Pair<String, String>, BuildingElementHierarchy> =
        mutableMapOf()

    /**
     * The sort uses lowercase in the default locale and is stable, so parts with equal
     * descriptions keep their order from the map.
     */
    val buildingParts by lazy { buildingPartsMap.values.toList().sortedBy { it.description.lowercase(Locale.getDefault()) } }
    /**
     * If two floors hold the same element id, toMap keeps the element that comes later.
     */
    val buildingElementsMap by lazy {
        buildingParts
            .flatMap { it.floors }
            .flatMap { floor -> floor.buildingElements.map { it.id to it } }
            .toMap()
    }
    val buildingElements by lazy { buildingElementsMap.values.toList() }
    /**
     * Elements that lack a groupId or a groupNumber are left out, which is why the non-null
     * assertions below cannot fail.
     */
    val roomGroupsMap by lazy {
        buildingElements
            .filter { it.groupId != null && it.groupNumber != null }
            .groupBy { it.groupId!! }
            .mapValues {
                // Only the first element's number is used: if a group's members have numbers 3 and
                // 4, the group gets 3.
                val roomGroupNumber = it.value.first().groupNumber!!
                RoomGroup(it.key, roomGroupNumber, it.value)
            }
    }

    // Hierarchies are computed once per (building part, floor) and cached under the mutex.
    suspend fun buildingElementHierarchy(
        bpId: String,
        floorId: String
    ): BuildingElementHierarchy =
        mutex.withLock {
            // getValue throws on an unknown part or floor id, and in that case nothing is cached.
            floorBuildingElementHierarchyCache.getOrPut(bpId to floorId) {
                buildingPartsMap.getValue(bpId).floorsMap.getValue(floorId).buildingElements
                    .calculateBuildingElementHierarchy()
            }
        }
}

fun BuildingElement.copyWithType(type: BuildingElement.Type) =
    copy(typeStr = type.code())

fun Project.buildingPart(id: String) = buildingPartsMap[id]

fun BuildingPart.floor(id: String) = floorsMap[id]

fun Floor.buildingElement(id: String) = buildingElementsMap[id]

fun BuildingElement.buildingPart(project: Project) = project.buildingPartsMap.getValue(buildingPartId)

fun BuildingElement.floor(project: Project) = buildingPart(project).floorsMap.getValue(floorId)

fun BuildingElement.group(project: Project) = floor(project).roomGroupsMap[groupId]

/**
 * The parent is looked up across the whole project, not only on this element's floor.
 */
fun BuildingElement.parent(project: Project) = project.buildingElementsMap[parentId]

// Picks the floor whose description starts with "000", then "00", then "0", otherwise the last floor.
fun List<Floor>.groundFloor(): Floor {
    // For descriptions "01" and "000", this picks "000", even though "01" comes first. An empty
    // list makes last() throw.
    return firstOrNull { it.description.startsWith("000") } ?:
    firstOrNull { it.description.startsWith("00") } ?:
    firstOrNull { it.description.startsWith("0") } ?:
    last()
}
