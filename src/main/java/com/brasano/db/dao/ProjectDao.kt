/*
 * Declares storage of Project records and their sync bookkeeping. This covers a device id per
 * project, a read and write pair of last-sync times for each synced data kind, and per-module
 * ProjectInfo lists written in bulk. find, exists and all read calls return directly rather than
 * through Flow, while writes suspend.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.ProjectInfo

interface ProjectDao {

    fun find(projectId: String): Project?

    fun exists(projectId: String): Boolean

    fun deviceId(projectId: String): String?

    suspend fun update(project: Project)

    suspend fun updateDeviceId(projectId: String, deviceId: String)

    /**
     * Returns a non-null Long, so an implementation must supply a value even for a project never
     * synced; each find and update sync-time pair below has this same shape.
     */
    fun findLastProjectSyncTime(projectId: String): Long

    suspend fun updateLastProjectSyncTime(projectId: String, time: Long)

    fun findLastTodoIssuesSyncTime(projectId: String): Long

    suspend fun updateLastTodoIssuesSyncTime(projectId: String, time: Long)

    fun findLastQualityIssuesSyncTime(projectId: String): Long

    suspend fun updateLastQualityIssuesSyncTime(projectId: String, time: Long)

    fun findLastHotelRoomUnitStatusSyncTime(projectId: String): Long

    suspend fun updateLastHotelRoomUnitStatusSyncTime(projectId: String, time: Long)

    fun findLastCompaniesSyncTime(projectId: String): Long

    /**
     * Named without Last, yet it is the write side of findLastCompaniesSyncTime;
     * updateUserCompaniesSyncTime pairs the same way.
     */
    suspend fun updateCompaniesSyncTime(projectId: String, time: Long)

    fun findLastUserCompaniesSyncTime(projectId: String): Long

    suspend fun updateUserCompaniesSyncTime(projectId: String, time: Long)

    fun findLastFootprintsSyncTime(projectId: String): Long

    suspend fun updateLastFootprintsSyncTime(projectId: String, time: Long)

    /**
     * Takes the whole ProjectInfo list for one module and pairs by name with findInfoProjectInfos;
     * updateTodo, updateQuality, updateHousekeeping and updateElementCreator pair the same way
     * with their find calls.
     */
    suspend fun updateInfo(projectInfos: List<ProjectInfo>)

    suspend fun updateTodo(projectInfos: List<ProjectInfo>)

    suspend fun updateQuality(projectInfos: List<ProjectInfo>)

    suspend fun updateHousekeeping(projectInfos: List<ProjectInfo>)

    suspend fun updateElementCreator(projectInfos: List<ProjectInfo>)

    /**
     * module defaults to null and comes first, so a caller giving only the id must name it, e.g.
     * findInfo(id = projectId).
     */
    fun findInfo(module: Module? = null, id: String): ProjectInfo?

    fun findInfoProjectInfos(): List<ProjectInfo>

    fun findTodoProjectInfos(): List<ProjectInfo>

    fun findQualityProjectInfos(): List<ProjectInfo>

    fun findHousekeepingProjectInfos(): List<ProjectInfo>

    fun findElementCreatorProjectInfos(): List<ProjectInfo>

}
