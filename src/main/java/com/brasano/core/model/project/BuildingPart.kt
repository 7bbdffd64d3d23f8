/*
 * Holds a building part's floors, keyed in floorsMap and listed once in floors.
 */
package com.brasano.core.model.project

data class BuildingPart(
    val id: String,
    val projectId: String,
    val description: String,
    val floorsMap: Map<String, Floor>,
) {
    val floors: List<Floor> = floorsMap.values.toList()
}
