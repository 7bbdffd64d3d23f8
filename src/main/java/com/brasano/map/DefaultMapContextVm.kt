/*
 * Serves a map screen for one project by caching the locally stored Project and holding the
 * current ViewState: building part, floor, group, selected and located element, and issue. Issue,
 * element, footprint and housekeeping flows are built from the repositories and then narrowed by
 * the current module and the data filter. The select and locate methods rebuild ViewState from the
 * cached project. Sync runs under a mutex, drops the cached project, then reselects the same
 * building part and floor from the reloaded one. project() must run before viewState is read,
 * because it creates the view state on its first call.
 */
package com.brasano.map

import androidx.lifecycle.ViewModel
import com.brasano.backendapi.ConnectivityService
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
import com.brasano.core.model.project.buildingPart
import com.brasano.core.model.project.floor
import com.brasano.core.model.project.group
import com.brasano.core.model.project.groundFloor
import com.brasano.core.model.project.parent
import com.brasano.db.dao.CompanyDao
import com.brasano.db.dao.HotelRoomUnitStatusDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.db.dao.UserDao
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import com.brasano.documents.FootprintRepo
import com.brasano.repo.BuildingElementRepo
import com.brasano.repo.HousekeepingTaskRepo
import com.brasano.repo.InventoryCategoryRepo
import com.brasano.repo.IssueRepo
import com.brasano.repo.ModuleRepo
import com.brasano.repo.ProjectRepo
import com.brasano.sync.ForceRefreshFields
import com.brasano.sync.SyncResult
import com.brasano.sync.SyncService
import com.brasano.util.flow.combine
import io.realm.Realm
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * buildingElementRepo, issueRepo and companyDao are internal, so code in the same module, such as
 * the helper flows that receive this, can reach them.
 */
class DefaultMapContextVm(
    override val projectId: String,
    private val projectRepo: ProjectRepo,
    private val moduleRepo: ModuleRepo,
    internal val buildingElementRepo: BuildingElementRepo,
    internal val issueRepo: IssueRepo,
    private val footprintRepo: FootprintRepo,
    private val inventoryCategoryRepo: InventoryCategoryRepo,
    private val hotelRoomUnitStatusDao: HotelRoomUnitStatusDao,
    private val housekeepingTaskRepo: HousekeepingTaskRepo,
    private val syncService: SyncService,
    private val connectivityService: ConnectivityService,
    private val imageUploadJobDao: ImageUploadJobDao,
    private val userDao: UserDao,
    internal val companyDao: CompanyDao
) : ViewModel(), MapContextVm {

    /**
     * Set by select() for element, room group and issue selections, and never cleared by
     * deselection.
     */
    override var latestBuildingElement: BuildingElement? = null

    override var latestIssue: Issue? = null

    /**
     * Holds the selected element when it is a room, or else its parent; it keeps the old value
     * when neither applies.
     */
    override var latestRoom: BuildingElement? = null

    /**
     * Assigned once, on the first project() call; later project reloads replace the project but
     * never this flow.
     */
    private lateinit var _viewState: MutableStateFlow<ViewState>

    /**
     * A null value means the next project() call reloads from projectRepo; invalidate() sets it
     * back to null.
     */
    @Volatile
    private var project: Project? = null

    /**
     * Makes sync runs wait for each other, so one sync's upload and download never interleave with
     * another's.
     */
    private val mutex = Mutex()

    private val _coords: MutableStateFlow<Pair<Float, Float>?> = MutableStateFlow(null)
    private val _dataFilter: MutableStateFlow<DataFilter> = MutableStateFlow(DataFilter.Noop)

    /**
     * Exposes the same mutable flow as _coords, so callers can write to it directly as well as
     * through updateCoords().
     */
    override val coords: MutableStateFlow<Pair<Float, Float>?> = _coords
    override val dataFilter: MutableStateFlow<DataFilter> = _dataFilter

    /**
     * Reads the DAO on every access instead of caching, so select() always sees the module as
     * currently stored.
     */
    override val latestModule: Module get() = userDao.getLatestModule().toModel()

    override val module: Flow<Module> by lazy {
        // Starts at the stored module, so the first emission of that same module does not drop the
        // project; a switch reloads it only while something collects this flow.
        var previous = latestModule
        userDao.getModule().map { it.toModel() }.onEach { module ->
            // The cached project depends on the module, so drop it on a switch
            if (previous != module) {
                previous = module
                invalidate()
            }
        }.distinctUntilChanged()
    }

    /**
     * Outside View mode, select() ignores selections unless the module is Housekeeping.
     */
    override val mode: MutableStateFlow<MapContextVm.Mode> = MutableStateFlow(MapContextVm.Mode.View)

    /**
     * Throws UninitializedPropertyAccessException if read before the first project() call.
     */
    override val viewState: MutableStateFlow<ViewState>
        get() = _viewState

    override val connectivity: StateFlow<Connectivity>
        get() = connectivityService.connectivity()

    override suspend fun accessibleModules(): List<Module> {
        return moduleRepo.accessibleModules(projectId)
    }

    /**
     * Synchronized, so concurrent first callers cannot both load the project and create two
     * view-state flows.
     */
    @Synchronized
    override fun project(): Project {
        // The !! throws if the project is not stored locally; project() never fetches from the
        // backend.
        val result = project ?: projectRepo.findLocally(projectId)!!

        project = result

        if (!::_viewState.isInitialized) {
            // Throws if the project has no building parts; the first view shows part 0 at its
            // ground floor.
            val initialBp = result.buildingParts[0]
            _viewState = MutableStateFlow(ViewState(initialBp, initialBp.floors.groundFloor()))
        }

        return result
    }

    override fun issue(id: String): Flow<Issue?> = issueRepo.find(projectId, id)

    override fun buildingElement(id: String): Flow<BuildingElement> = buildingElementRepo.find(id)

    override fun footprintsForBpAndFloor(bpId: String, floorId: String): Flow<List<Footprint>> =
        footprintRepo.find(projectId, bpId, floorId)

    /**
     * Each module has its own issue list; the Todo list is narrowed to the user's company.
     */
    override fun issues(): Flow<List<Issue>> =
        SpecialMapFlow(module, this).issuesBy { collector, pair -> SpecialFlatMapAction(this)(collector, pair) }

    override fun issueChanges(): Flow<Unit> = issueRepo.changes(projectId)

    override fun issuesForBpAndFloor(
        bpId: String, floorId: String
    ): Flow<List<Issue>> =
        BpAndFloorModuleFlow(module, this).issuesBy { collector, pair -> BpAndFloorIssuesTransform(this, bpId, floorId)(collector, pair) }

    override fun issuesForElement(id: String): Flow<List<Issue>> =
        IssuesForElementMapFlow(module, this).issuesBy { collector, pair -> ElementIssuesTransform(this, id)(collector, pair) }

    /**
     * flatMapLatest cancels the running action when a new module pair arrives; each value the
     * action emits is cast to List<Issue>, and a value of any other type fails with
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Flow<Pair<Module, String?>>.issuesBy(
        action: suspend (FlowCollector<Any?>, Pair<Module, String?>) -> Unit
    ): Flow<List<Issue>> =
        flatMapLatest { pair -> flow<Any?> { action(this, pair) } }
            .map { it as List<Issue> }
            .filterIssues()

    override fun buildingElements(includeRooms: Boolean): Flow<List<BuildingElement>> =
        buildingElementRepo.findAll(projectId, includeRooms).filterBuildingElements()

    /**
     * Pairs the element list with the module, so the flow re-emits when either the elements or the
     * module change.
     */
    override fun buildingElementsForBpAndFloor(
        bpId: String, floorId: String, includeRooms: Boolean
    ): Flow<List<BuildingElement>> =
        // The Housekeeping module shows only the rooms.
        HousekeepingRoomFlow(combine(buildingElementRepo.findForBpAndFloor(projectId, bpId, floorId, includeRooms), module))
            .filterBuildingElements()

    /**
     * The project is read once, when collection starts; a later invalidate() does not restart this
     * flow.
     */
    override fun childrenFor(id: String): Flow<List<BuildingElement>> = flow { emit(project()) }.flatMapLatest { project ->
        flow { ChildrenFlatMap(this@DefaultMapContextVm, id)(this, project) }
    }

    override suspend fun updateCoords(coords: Pair<Float, Float>?) {
        _coords.value = coords
    }

    override suspend fun updateFilter(filter: DataFilter) {
        _dataFilter.value = filter
    }

    /**
     * Runs a synchronous Realm query on the caller's thread, and use closes the instance
     * afterwards; sorting relies on the natural order of Company.
     */
    override fun companies(): List<Company> =
        Realm.getDefaultInstance().use {
            it.where(CompanyEntity::class.java)
                .equalTo(CompanyEntity::projectId.name, projectId)
                .findAll()
                .map { e -> e.toModel() }
                .sorted()
        }

    override suspend fun inventoryFor(buildingElementId: String): List<InventoryCategory> {
        return inventoryCategoryRepo.findInventoryForBuildingElement(buildingElementId)
    }

    override fun hotelRoomUnitStatus(): Flow<Map<String, HotelRoomUnitStatus>> {
        return hotelRoomUnitStatusDao.findAll(projectId)
    }

    override fun housekeepingTasksForBpAndFloor(): Flow<List<HousekeepingTask>> {
        return HousekeepingTasksOnBpAndFloorFlow(housekeepingTasks(), this)
    }

    /**
     * Returns true only when the task's room group is a key in the current floor's roomGroupsMap;
     * a missing building part, missing floor or null map gives false.
     */
    internal suspend fun isOnCurrentBpAndFloor(housekeepingTask: HousekeepingTask): Boolean {
        val roomGroupId = housekeepingTask.roomGroupId
        // Reads the view state before project(), so this throws if project() has never been
        // called.
        val viewState = viewState.value
        val buildingPart = project().buildingPart(viewState.buildingPart.id)
        if (buildingPart != null) {
            val floor = buildingPart.floor(viewState.floor.id)
            if (floor != null) {
                val roomGroupFound = floor.roomGroupsMap?.get(roomGroupId) != null
                return roomGroupFound
            }
        }
        return false
    }

    override fun housekeepingTasks(): Flow<List<HousekeepingTask>> {
        return housekeepingTaskRepo.findAll(projectId)
    }

    override suspend fun housekeepingTasksForRoomGroup(roomGroupId: String): HousekeepingTask? {
        return housekeepingTaskRepo.findForRoomGroup(roomGroupId)
    }

    /**
     * Ignored when the mode is not View, unless the stored module is Housekeeping; for example, an
     * Edit-mode tap is dropped except in Housekeeping.
     */
    override suspend fun select(selection: Selection) {
        if (mode.value != MapContextVm.Mode.View && latestModule != Module.Housekeeping) {
            return
        }

        _viewState.value = when (selection) {
            is Selection.BuildingPart -> {
                ViewState(selection.bp, selection.bp.floors.groundFloor())
            }

            is Selection.BuildingPartAndFloor -> {
                ViewState(selection.bp, selection.floor)
            }

            is Selection.Floor -> {
                // Keeps the current building part and swaps only the floor.
                ViewState(viewState.value.buildingPart, selection.value)
            }

            is Selection.BuildingElement -> {
                val project = project()

                latestBuildingElement = selection.value

                if (selection.value.isRoom) {
                    latestRoom = selection.value
                } else {
                    // If the element is not a room and has no parent, latestRoom keeps its
                    // previous room.
                    selection.value.parent(project)?.let { latestRoom = it }
                }

                ViewState(
                    selection.value.buildingPart(project),
                    selection.value.floor(project),
                    selection.value.group(project),
                    selection.value
                )
            }

            is Selection.RoomGroup -> {
                val project = project()
                // first() throws on a room group with no rooms; the first room becomes the
                // selected element.
                val room = selection.value.rooms.first()

                latestBuildingElement = room
                latestRoom = room

                ViewState(
                    room.buildingPart(project),
                    room.floor(project),
                    selection.value,
                    room
                )
            }

            is Selection.Issue -> {
                val project = project()
                val issue = selection.value
                val element = issue.buildingElement(project)
                val floor = issue.floor(project)
                val buildingPart = issue.buildingPart(project)

                latestBuildingElement = element

                // Unlike an element selection, a non-room element here leaves latestRoom unchanged
                // rather than taking its parent.
                if (element.isRoom) {
                    latestRoom = element
                }

                latestIssue = issue

                ViewState(
                    buildingPart,
                    floor,
                    element.group(project),
                    element,
                    selection.value
                )
            }

            is Selection.Deselection.Issue ->
                ViewState(
                    viewState.value.buildingPart,
                    viewState.value.floor,
                    buildingElement = viewState.value.buildingElement
                )

            is Selection.Deselection.IssueAndBuildingElement ->
                ViewState(viewState.value.buildingPart, viewState.value.floor)
        }
    }

    /**
     * Skips the mode check that select() makes; the room with the greatest typeStr is located, and
     * the !! throws on a group with no rooms.
     */
    override suspend fun locateRoomGroup(roomGroup: RoomGroup) {
        val project = project()
        val room = roomGroup.rooms.maxByOrNull { it.typeStr }!!

        _viewState.value =
            ViewState(
                room.buildingPart(project),
                room.floor(project),
                locatedRoomGroup = roomGroup,
                locatedBuildingElement = room
            )
    }

    override suspend fun locateBuildingElement(buildingElement: BuildingElement) {
        val project = project()

        // The view moves to the located element's building part and floor but keeps the current
        // selection, which may now lie on another floor.
        _viewState.value =
            ViewState(
                buildingElement.buildingPart(project),
                buildingElement.floor(project),
                buildingElement = viewState.value.buildingElement,
                locatedBuildingElement = buildingElement
            )
    }

    override suspend fun locateIssue(issue: Issue) {
        val project = project()
        val element = issue.buildingElement(project)
        val floor = issue.floor(project)
        val buildingPart = issue.buildingPart(project)

        // The issue and its element are marked as located, while the previous selection stays as
        // it was.
        _viewState.value = ViewState(
            buildingPart,
            floor,
            buildingElement = viewState.value.buildingElement,
            locatedBuildingElement = element,
            locatedIssue = issue
        )
    }

    override suspend fun sync(): SyncResult {
        // Saves an image upload job for the project before the two-way sync starts.
        imageUploadJobDao.save(projectId)
        return sync(toBackend = true, fromBackend = true, forceRefreshFields = ForceRefreshFields.default())
    }

    override suspend fun syncFromBackend(forceRefreshFields: ForceRefreshFields): SyncResult =
        sync(toBackend = false, fromBackend = true, forceRefreshFields = forceRefreshFields)

    private suspend fun sync(
        toBackend: Boolean, fromBackend: Boolean, forceRefreshFields: ForceRefreshFields
    ): SyncResult {
        val result = mutex.withLock {
            // Within the lock, the upload runs before the download; a skipped direction counts as
            // UpToDate, and the two results are merged with +.
            val toBackendResult = if (toBackend) syncService.syncToBackend(projectId) else SyncResult.UpToDate
            val fromBackendResult =
                if (fromBackend) syncService.syncFromBackend(projectId, forceRefreshFields) else SyncResult.UpToDate

            (toBackendResult + fromBackendResult).also { invalidate() }
        }

        // Re-select the current building part and floor from the refreshed project
        val viewState = viewState.value
        // If the building part or floor no longer exists after the sync, the view state is left as
        // it was; the reselect also goes through select(), so outside View mode it applies only in
        // Housekeeping.
        viewState.buildingPart.id.let { bpId ->
            project().buildingPart(bpId)?.let { bp ->
                viewState.floor.id.let { floorId ->
                    bp.floor(floorId)?.let { floor ->
                        select(Selection.BuildingPartAndFloor(bp, floor))
                    }
                }
            }
        }

        return result
    }

    override suspend fun downloadAllPictures() {
        syncService.triggerSyncImagesFromBackend(projectId)
    }

    override suspend fun selectModule(module: Module) {
        // Only writes the stored module; the module flow then emits it and drops the cached
        // project.
        userDao.updateCurrentModule(module.toEntity())
    }

    override fun invalidate() {
        project = null
    }

    /**
     * Every issue list is filtered by the current filter and again whenever the filter changes.
     */
    private fun Flow<List<Issue>>.filterIssues(): Flow<List<Issue>> =
        flatMapLatest { issues ->
            // A sync that gives a new element its backend id repoints its issues before the sync
            // ends: an issue on an element that the cached project lacks reloads the project.
            if (issues.any { project().buildingElementsMap[it.buildingElementId] == null }) invalidate()
            // flatMapLatest cancels the filtering of the previous list when a new one arrives; the
            // project passed here has already been reloaded if the check above invalidated it.
            IssueFilterFlow(dataFilter, issues, project())
        }

    /**
     * Each new element list restarts FilterElementsFlatMap and cancels the run for the previous
     * list.
     */
    internal fun Flow<List<BuildingElement>>.filterBuildingElements(): Flow<List<BuildingElement>> =
        flatMapLatest { elements -> flow { FilterElementsFlatMap(this@DefaultMapContextVm)(this, elements) } }
}
