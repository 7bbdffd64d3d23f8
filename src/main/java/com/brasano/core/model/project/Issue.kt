/*
 * Models one project issue and finds where it sits in the building. Its building element is looked
 * up once in the project's element map and kept on the instance. floor and buildingPart extend
 * that lookup through the project's building parts and their floors.
 */
package com.brasano.core.model.project

import com.brasano.core.model.SyncState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.LocalDateTime

data class Issue(
    val backendId: String,
    val type: IssueType,
    val number: String,
    val buildingElementId: String,
    val buildingElementNrInternal: String,
    val buildingElementType: String?,
    val creator: Person?,
    val priority: IssuePriority,
    val state: IssueState,
    val stateChangeDate: LocalDateTime?,
    val creationDate: LocalDateTime,
    val description: String?,
    val comment: String?,
    val coords: String?,
    val assignedCompanyId: String?,
    val inventoryCategoryId: String?,
    val inventoryCategoryBackendId: String?,
    val inventoryCategoryName: String?,
    val syncState: SyncState,
) {
    /**
     * Prefixing the type keeps ids distinct, so backend id 12 gives Defect_12 or Info_12.
     */
    val id: String = "${type.name}_$backendId"

    /**
     * Declared outside the constructor, so equals ignores it and copy() starts with an empty
     * cache.
     */
    private lateinit var cachedBuildingElement: BuildingElement
    private val mutex = Mutex()

    // Resolved lazily from the project and cached; the mutex keeps concurrent callers from racing.
    suspend fun buildingElement(project: Project): BuildingElement {
        mutex.withLock {
            if (!this::cachedBuildingElement.isInitialized) {
                // getValue throws if the element id is missing, which leaves the cache unset so a
                // later call tries again.
                cachedBuildingElement = project.buildingElementsMap.getValue(buildingElementId)
            }
            return cachedBuildingElement
        }
    }
}

suspend fun Issue.floor(project: Project): Floor =
    buildingElement(project)
        .let { buildingElement ->
            project.buildingPartsMap.getValue(buildingElement.buildingPartId)
                .floorsMap.getValue(buildingElement.floorId)
        }

suspend fun Issue.buildingPart(project: Project): BuildingPart =
    floor(project)
        .let { floor -> project.buildingPartsMap.getValue(floor.buildingPartId) }
