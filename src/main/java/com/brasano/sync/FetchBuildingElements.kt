/*
 * Reads a project's rooms and building elements from the backend API and returns its data, or null
 * when there is none.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.shared.BuildingElementDto
import com.brasano.util.dataOrNull

internal suspend fun fetchBuildingElements(service: DefaultSyncService, projectId: String): List<BuildingElementDto>? {
    val result = service.backendApiService.readRoomsAndBuildingElements(projectId)
    return result.dataOrNull()
}
