/*
 * Declares storage access for building elements: Flow queries by id, by project or by building
 * part and floor (optionally including rooms), plus one-shot lookups and writes that take the
 * owning Project. A per-project changes Flow of Unit signals that something changed without saying
 * what.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Project
import kotlinx.coroutines.flow.Flow

interface BuildingElementDao {

    fun find(id: String): Flow<BuildingElement?>

    /**
     * Non-Flow counterpart of find; returns the element directly, or null.
     */
    fun findFirst(id: String): BuildingElement?

    fun findAll(projectId: String, includeRooms: Boolean): Flow<List<BuildingElement>>

    fun findForBpAndFloor(projectId: String, bpId: String, floorId: String, includeRooms: Boolean): Flow<List<BuildingElement>>

    suspend fun create(project: Project,element: BuildingElement)

    suspend fun update(project: Project,element: BuildingElement)

    fun issueCount(id: String): Long

    suspend fun delete(id: String)

    fun changes(projectId: String): Flow<Unit>

    suspend fun findForRoomGroup(projectId: String, roomGroupId: String): List<BuildingElement>

}
