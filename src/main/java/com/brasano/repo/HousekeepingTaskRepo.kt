/*
 * Contract for housekeeping tasks: lookups by id and by room group, a flow of a project's tasks,
 * updates, cleaning-status changes and a backend sync that reports a SyncResult.
 */
package com.brasano.repo

import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.CleaningStatus
import com.brasano.sync.SyncResult
import kotlinx.coroutines.flow.Flow

interface HousekeepingTaskRepo {
    fun find(id: String): Flow<HousekeepingTask?>
    suspend fun findForRoomGroup(roomGroupId: String): HousekeepingTask?
    fun findAll(projectId: String): Flow<List<HousekeepingTask>>
    /**
     * A Unit flow carries no data, so callers must go back through findAll or find to read what
     * changed.
     */
    fun changes(projectId: String): Flow<Unit>
    suspend fun update(task: HousekeepingTask, skipSync: Boolean = false)
    suspend fun syncToBackend(projectId: String): SyncResult
    suspend fun updateCleaningStatus(
        projectId: String,
        taskId: String,
        status: CleaningStatus
    )
}
