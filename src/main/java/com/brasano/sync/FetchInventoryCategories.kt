/*
 * Reads a project's inventory categories from the backend and returns an empty list, never null,
 * when no data comes back.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.shared.InventoryCategoryDto
import com.brasano.util.dataOrNull

internal suspend fun fetchInventoryCategories(service: DefaultSyncService, projectId: String): List<InventoryCategoryDto> {
    val result = service.backendApiService.readInventoryCategories(projectId)
    return result.dataOrNull().orEmpty()
}
