/*
 * Immutable value that groups a list of building elements under one group id and group number.
 */
package com.brasano.core.model.project

data class RoomGroup(
        val groupId: String,
        val groupNumber: String,
        val rooms: List<BuildingElement>
)
