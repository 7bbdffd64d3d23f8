/*
 * Declares the building element store. Reads return Flows that keep emitting as stored data
 * changes. create, update and delete suspend. issueCount returns a Long directly, without a Flow
 * or suspension. The includeRooms flags decide whether room elements appear in listings.
 */
package com.brasano.repo

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Project
import kotlinx.coroutines.flow.Flow

interface BuildingElementRepo {
    fun find(id: String): Flow<BuildingElement>
    fun findAll(projectId: String, includeRooms: Boolean): Flow<List<BuildingElement>>

    fun findChildren(
        project: Project,
        bpId: String,
        floorId: String,
        id: String,
    ): Flow<List<BuildingElement>>

    fun findForBpAndFloor(
        projectId: String,
        bpId: String,
        floorId: String,
        includeRooms: Boolean,
    ): Flow<List<BuildingElement>>

    fun issueCount(id: String): Long
    suspend fun create(project: Project, element: BuildingElement)
    suspend fun update(project: Project, element: BuildingElement)
    suspend fun delete(id: String)
}
