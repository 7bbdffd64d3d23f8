package com.brasano.repo

import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.ProjectInfo

interface ProjectRepo {
    /**
     * Each module has a refresh and findAll pair; findAllProjectInfosFor picks the list by module.
     */
    suspend fun refreshTodoInfos()
    suspend fun findAllTodoProjectInfos(): List<ProjectInfo>
    suspend fun refreshQualityInfos()
    suspend fun findAllQualityProjectInfos(): List<ProjectInfo>
    suspend fun refreshElementCreatorInfos()
    suspend fun findAllElementCreatorProjectInfos(): List<ProjectInfo>
    suspend fun refreshHousekeepingInfos()
    suspend fun findAllHousekeepingProjectInfos(): List<ProjectInfo>
    suspend fun refreshInfoInfos()
    suspend fun findAllInfoProjectInfos(): List<ProjectInfo>
    suspend fun findAllProjectInfosFor(module: Module): List<ProjectInfo>
    suspend fun find(id: String): Project?
    suspend fun findInfo(module: Module, id: String): ProjectInfo?
    /**
     * Unlike find, this does not suspend and may return null.
     */
    fun findLocally(id: String): Project?
    suspend fun exists(id: String): Boolean
    suspend fun existsLocally(id: String): Boolean
    /**
     * deleteAllCascadingly is the bulk form of deleteCascadingly.
     */
    suspend fun deleteCascadingly(id: String)
    suspend fun deleteAllCascadingly()
}
