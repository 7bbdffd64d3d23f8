package com.brasano.repo

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Project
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

    // Recomputes the children from the project's hierarchy whenever the project's elements change.
    override fun findChildren(
        project: Project,
        bpId: String,
        floorId: String,
        id: String
    ): Flow<List<BuildingElement>> = beDao.changes(project.id).map {
        // The emitted change value is ignored. Each emission only triggers a rebuild from the
        // project captured at call time. An id with no children yields an empty list, never null.
        project.buildingElementHierarchy(
            bpId,
            floorId,
        ).childrenFor[id].orEmpty()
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
