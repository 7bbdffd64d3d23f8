package com.brasano.repo

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.calculateBuildingElementHierarchy
import com.brasano.db.dao.BuildingElementDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

class DefaultBuildingElementRepo(
    private val beDao: BuildingElementDao,
) : BuildingElementRepo {

    override fun find(id: String): Flow<BuildingElement> = beDao.find(id).filterNotNull()

    override fun findAll(projectId: String, includeRooms: Boolean): Flow<List<BuildingElement>> =
        beDao.findAll(projectId, includeRooms)

    override fun findForBpAndFloor(
        projectId: String,
        bpId: String,
        floorId: String,
        includeRooms: Boolean
    ): Flow<List<BuildingElement>> = beDao.findForBpAndFloor(projectId, bpId, floorId, includeRooms)

    // Recomputes the children from the floor's stored elements whenever they change.
    override fun findChildren(
        project: Project,
        bpId: String,
        floorId: String,
        id: String
    ): Flow<List<BuildingElement>> = beDao.findForBpAndFloor(project.id, bpId, floorId, true).map { elements ->
        // Each emission rebuilds the hierarchy from the elements as stored now, so added and
        // removed children show. An id with no children yields an empty list, never null.
        elements.calculateBuildingElementHierarchy().childrenFor[id].orEmpty()
    }

    override fun issueCount(id: String): Long = beDao.issueCount(id)

    /**
     * The project is passed along with the element so the DAO receives both.
     */
    override suspend fun create(project: Project, element: BuildingElement) {
        beDao.create(project, element)
    }

    override suspend fun update(project: Project, element: BuildingElement) {
        beDao.update(project, element)
    }

    override suspend fun delete(id: String) {
        beDao.delete(id)
    }
}
