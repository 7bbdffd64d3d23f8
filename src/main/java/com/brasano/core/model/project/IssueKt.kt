@file:JvmName("IssueKt")

package com.brasano.core.model.project

/**
 * Both map lookups throw if the element's building part or floor is absent from the project.
 */
suspend fun Issue.floor(project: Project): Floor =
    buildingElement(project)
        .let { buildingElement ->
            project.buildingPartsMap.getValue(buildingElement.buildingPartId)
                .floorsMap.getValue(buildingElement.floorId)
        }

/**
 * Goes through the floor's buildingPartId rather than the element's own.
 */
suspend fun Issue.buildingPart(project: Project): BuildingPart =
    floor(project)
        .let { floor -> project.buildingPartsMap.getValue(floor.buildingPartId) }
