/*
 * Defines the contract for the map screen's view model. It exposes project data as flows of
 * building elements, issues, footprints and housekeeping tasks, several narrowed by a bpId and
 * floorId pair. It also holds the screen's current state: the Mode, filter, coordinates,
 * connectivity and the latest picked entities. Sync and locate calls are suspend functions, so
 * they need a coroutine. Mode tells whether the map is only viewed or an entity of a given
 * EntityType is being written.
 */
package com.brasano.map

import com.brasano.core.model.Connectivity
import com.brasano.core.model.DataFilter
import com.brasano.core.model.footprint.Footprint
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.RoomGroup
import com.brasano.sync.ForceRefreshFields
import com.brasano.sync.SyncResult
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface MapContextVm {

    /**
     * Mode is either the single View object or one of three Write kinds, and each Write kind
     * carries the entity type it applies to.
     */
    sealed class Mode {

        sealed class Write(val entityType: EntityType) : Mode() {

            /**
             * Builds a new instance of the same Write kind with another entity type, so a caller
             * can switch the type without losing whether it is a create or a change; Create
             * narrows its return type to Create.
             */
            abstract fun withType(entityType: EntityType): Write

            class Create(entityType: EntityType) : Write(entityType) {
                override fun withType(entityType: EntityType): Create = Create(entityType)
            }

            class ChangeSynced(entityType: EntityType) : Write(entityType) {
                override fun withType(entityType: EntityType): Write = ChangeSynced(entityType)
            }

            class ChangeUnsynced(entityType: EntityType) : Write(entityType) {
                override fun withType(entityType: EntityType): Write = ChangeUnsynced(entityType)
            }
        }

        object View : Mode()

        sealed class EntityType {

            /**
             * roomId is nullable in the base type, but BuildingElement overrides it with a
             * non-null String, so only Issue may have no room.
             */
            abstract val roomId: String?

            class Issue(override val roomId: String?) : EntityType()

            /**
             * As a data class it compares by roomId and type, while Issue keeps identity equality.
             */
            data class BuildingElement(
                    override val roomId: String,
                    val type: com.brasano.core.model.project.BuildingElement.Type
            ) : EntityType()
        }
    }

    suspend fun accessibleModules(): List<Module>

    fun buildingElement(id: String): Flow<BuildingElement?>

    fun buildingElements(includeRooms: Boolean = false): Flow<List<BuildingElement>>

    fun buildingElementsForBpAndFloor(bpId: String, floorId: String, includeRooms: Boolean = false): Flow<List<BuildingElement>>

    fun childrenFor(id: String): Flow<List<BuildingElement>>

    fun companies(): List<Company>

    suspend fun downloadAllPictures()

    fun footprintsForBpAndFloor(bpId: String, floorId: String): Flow<List<Footprint>>

    val connectivity: StateFlow<Connectivity>

    /**
     * Pairs with coords below; passing null is allowed, since coords also holds a nullable pair.
     */
    suspend fun updateCoords(coords: Pair<Float, Float>?)

    val coords: StateFlow<Pair<Float, Float>?>

    val dataFilter: StateFlow<DataFilter>

    /**
     * These three are plain read/write properties rather than flows, so assigning one emits
     * nothing; latestModule is read-only here.
     */
    var latestIssue: Issue?

    var latestBuildingElement: BuildingElement?

    val latestModule: Module

    var latestRoom: BuildingElement?

    val mode: MutableStateFlow<Mode>

    val module: Flow<Module>

    val projectId: String

    val viewState: StateFlow<ViewState>

    /**
     * Statuses are keyed by a String id.
     */
    fun hotelRoomUnitStatus(): Flow<Map<String, HotelRoomUnitStatus>>

    fun housekeepingTasks(): Flow<List<HousekeepingTask>>

    fun housekeepingTasksForBpAndFloor(): Flow<List<HousekeepingTask>>

    /**
     * Returns a single task or null rather than a flow.
     */
    suspend fun housekeepingTasksForRoomGroup(roomGroupId: String): HousekeepingTask?

    fun invalidate()

    suspend fun inventoryFor(buildingElementId: String): List<InventoryCategory>

    fun issues(): Flow<List<Issue>>

    fun issue(id: String): Flow<Issue?>

    fun issuesForBpAndFloor(bpId: String, floorId: String): Flow<List<Issue>>

    fun issuesForElement(id: String): Flow<List<Issue>>

    suspend fun locateBuildingElement(buildingElement: BuildingElement)

    suspend fun locateIssue(issue: Issue)

    suspend fun locateRoomGroup(roomGroup: RoomGroup)

    fun issueChanges(): Flow<Unit>

    fun project(): Project

    suspend fun select(selection: Selection)

    suspend fun selectModule(module: Module)

    suspend fun sync(): SyncResult

    /**
     * Kotlin evaluates the default on every call, so each call without arguments gets its own
     * ForceRefreshFields.default() value.
     */
    suspend fun syncFromBackend(forceRefreshFields: ForceRefreshFields = ForceRefreshFields.default()): SyncResult

    suspend fun updateFilter(filter: DataFilter)
}
