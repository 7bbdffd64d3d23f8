/*
 * Keeps housekeeping tasks in a local DAO and pushes them to the backend through SyncService.
 * Collecting changes or findAll starts a backend sync before the DAO flow emits. Writes go to the
 * DAO first and then sync, unless update is called with skipSync set to true. Lookups by id or
 * room group never sync.
 */
package com.brasano.repo

import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.CleaningStatus
import com.brasano.db.dao.HousekeepingTaskDao
import com.brasano.sync.SyncResult
import com.brasano.sync.SyncService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

internal class DefaultHousekeepingTaskRepo(
    private val syncService: SyncService,
    private val dao: HousekeepingTaskDao,
) : HousekeepingTaskRepo {

    /**
     * onStart runs for every new collector, so each subscription triggers its own sync, and the
     * returned SyncResult is dropped.
     */
    override fun changes(projectId: String): Flow<Unit> = dao.changes(projectId)
        .onStart { syncToBackend(projectId) }

    override fun find(id: String): Flow<HousekeepingTask?> = dao.find(id)

    override fun findAll(projectId: String): Flow<List<HousekeepingTask>> = dao.findAll(projectId)
        .onStart { syncToBackend(projectId) }

    override suspend fun findForRoomGroup(roomGroupId: String): HousekeepingTask? =
        dao.findForRoomGroup(roomGroupId)

    override suspend fun update(task: HousekeepingTask, skipSync: Boolean) {
        // The local write comes first so the sync pushes the new state.
        dao.update(task)
        if (!skipSync) syncToBackend(task.projectId)
    }

    override suspend fun updateCleaningStatus(
        projectId: String,
        taskId: String,
        status: CleaningStatus
    ) {
        dao.updateCleaningStatus(taskId, status)
        syncToBackend(projectId)
    }

    override suspend fun syncToBackend(projectId: String): SyncResult = syncService.syncToBackend(projectId)
}
