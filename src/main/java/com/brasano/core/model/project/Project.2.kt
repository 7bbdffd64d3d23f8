package com.brasano.core.model.project

fun BuildingElement.copyWithType(type: BuildingElement.Type) =
    copy(typeStr = type.code())

fun Project.buildingPart(id: String) = buildingPartsMap[id]

fun BuildingPart.floor(id: String) = floorsMap[id]

fun Floor.buildingElement(id: String) = buildingElementsMap[id]

/**
 * getValue throws when buildingPartId is absent, unlike the nullable lookups above.
 */
fun BuildingElement.buildingPart(project: Project) = project.buildingPartsMap.getValue(buildingPartId)

fun BuildingElement.floor(project: Project) = buildingPart(project).floorsMap.getValue(floorId)

fun BuildingElement.group(project: Project) = floor(project).roomGroupsMap[groupId]

fun BuildingElement.parent(project: Project) = project.buildingElementsMap[parentId]

// Picks the floor whose description starts with "000", then "00", then "0", otherwise the last floor.
fun List<Floor>.groundFloor(): Floor {
    // Longest prefix is tried first, since "000" also matches "0". An empty list throws.
    return firstOrNull { it.description.startsWith("000") } ?:
    firstOrNull { it.description.startsWith("00") } ?:
    firstOrNull { it.description.startsWith("0") } ?:
    last()
}
