/*
 * Declares housekeeping task storage: Flow queries by id or project, suspending lookups by room
 * group or for modified tasks, and merge, update and cleaning-status writes. A per-project changes
 * Flow of Unit signals updates without carrying data.
 */
package com.brasano.db.dao

import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.CleaningStatus
import kotlinx.coroutines.flow.Flow

interface HousekeepingTaskDao {

    fun find(id: String): Flow<HousekeepingTask?>

    fun findAll(projectId: String): Flow<List<HousekeepingTask>>

    suspend fun findForRoomGroup(roomGroupId: String): HousekeepingTask?

    suspend fun findModified(projectId: String): List<HousekeepingTask>

    suspend fun merge(projectId: String, tasks: List<HousekeepingTask>)

    suspend fun update(task: HousekeepingTask)

    suspend fun updateCleaningStatus(taskId: String, status: CleaningStatus)

    fun changes(projectId: String): Flow<Unit>

}
