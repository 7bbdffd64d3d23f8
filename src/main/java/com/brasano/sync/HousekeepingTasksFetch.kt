/*
 * Reads the housekeeping tasks for one project and device through the sync service's backend API
 * and returns the DTOs unchanged.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.shared.HousekeepingTaskDto
import com.brasano.util.dataOrNull

internal class HousekeepingTasksFetch (
    private val syncService: DefaultSyncService,
    private val projectId: String,
    private val deviceId: String
) {

    suspend fun fetch(): List<HousekeepingTaskDto>? {
        val tasksResource = syncService.backendApiService.readHousekeepingTasks(
            projectId, deviceId)
        // Returns null when dataOrNull gives null, which is distinct from an empty list.
        val tasks = tasksResource.dataOrNull() ?: return null
        return tasks
    }

}
