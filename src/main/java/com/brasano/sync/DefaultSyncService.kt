/*
 * Keeps the local project store in step with the backend in both directions. Downloads run in two
 * tiers: per-module project lists, whose last-sync times are kept through AndroidPreference, and
 * per-project data (device id, hotel data, companies, the project itself, footprints, issues),
 * whose last-sync times are kept through projectDao. Each part is refetched only when forced or
 * when its last sync is older than its Expiry value, and its time is recorded only after the
 * fetched data is written. Uploads send hotel tasks first, then new building elements in batches,
 * then issues, which are skipped when the element upload fails. Downloads for one project id are
 * serialized by a per-id mutex, several local writes run on the main dispatcher, and partial
 * outcomes are folded together with the plus operator on SyncResult.
 */
package com.brasano.sync

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.brasano.backendapi.BackendApiService
import com.brasano.backendapi.ConnectivityService
import com.brasano.backendapi.dto.shared.ElementsCreationResultDto
import com.brasano.backendapi.dto.shared.IssueUpdateResultDto
import com.brasano.backendapi.dto.toModel
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.SyncState
import com.brasano.core.model.footprint.Footprint
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.db.dao.CompanyDao
import com.brasano.db.dao.HotelRoomUnitStatusDao
import com.brasano.db.dao.HousekeepingTaskDao
import com.brasano.db.dao.ImageDownloadJobDao
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.ProjectDao
import com.brasano.images.ImageRepo
import com.brasano.navigation.ActivityTracker
import com.brasano.util.AndroidPreference
import com.brasano.util.Resource
import com.brasano.util.dataOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.time.measureTimedValue

/**
 * Several dependencies are internal rather than private. The instance itself is handed to
 * fetchDeviceId, fetchInventoryCategories, fetchBuildingElements, DefectsFetch and InfosFetch, so
 * those helpers run against this service.
 */
internal class DefaultSyncService(
    internal val context: Context,
    internal val config: AppConfiguration,
    internal val backendApiService: BackendApiService,
    private val connectivityService: ConnectivityService,
    internal val projectDao: ProjectDao,
    private val companyDao: CompanyDao,
    private val issueDao: IssueDao,
    private val imageDownloadJobDao: ImageDownloadJobDao,
    private val housekeepingTaskDao: HousekeepingTaskDao,
    private val hotelRoomUnitStatusDao: HotelRoomUnitStatusDao,
    internal val imageRepo: ImageRepo,
    private val activityTracker: ActivityTracker,
) : SyncService {

    /**
     * These five fields hold the time of each module's last successful list sync in epoch
     * milliseconds, read and written through AndroidPreference with a default of 0. With 0 the
     * computed age equals the current epoch time, so the first call for a module fetches.
     */
    private var lastQualityProjectInfoSync by AndroidPreference(context, "lastQualityProjectInfoSync", 0L)
    private var lastTodoProjectInfoSync by AndroidPreference(context, "lastTodoProjectInfoSync", 0L)
    private var lastInfoProjectInfoSync by AndroidPreference(context, "lastInfoProjectInfoSync", 0L)
    private var lastElementCreatorProjectInfoSync by AndroidPreference(context, "lastElementCreatorProjectInfoSync", 0L)
    private var lastHousekeepingProjectInfoSync by AndroidPreference(context, "lastHousekeepingProjectInfoSync", 0L)

    // One sync per project at a time.
    private val mutexes = mutableMapOf<String, Mutex>()
    @Synchronized private fun mutexFor(id: String) = mutexes.getOrPut(id) { Mutex() }

    override suspend fun syncAllInfosFromBackend(forceRefresh: Boolean): SyncResult =
        syncQualityProjectInfosFromBackend(forceRefresh) +
            syncTodoProjectInfosFromBackend(forceRefresh) +
            syncHousekeepingProjectInfosFromBackend(forceRefresh)

    override suspend fun syncQualityProjectInfosFromBackend(forceRefresh: Boolean): SyncResult {
        if (!forceRefresh && System.currentTimeMillis() - lastQualityProjectInfoSync < Expiry.projectInfo.inWholeMilliseconds) {
            return SyncResult.UpToDate
        }
        val result = syncProjectInfosFromBackend(Module.Quality)
        if (result == SyncResult.Synced) {
            lastQualityProjectInfoSync = System.currentTimeMillis()
        }
        return result
    }

    override suspend fun syncTodoProjectInfosFromBackend(forceRefresh: Boolean): SyncResult {
        if (!forceRefresh && System.currentTimeMillis() - lastTodoProjectInfoSync < Expiry.projectInfo.inWholeMilliseconds) {
            return SyncResult.UpToDate
        }
        val result = syncProjectInfosFromBackend(Module.Todo)
        if (result == SyncResult.Synced) {
            lastTodoProjectInfoSync = System.currentTimeMillis()
        }
        return result
    }

    override suspend fun syncInfoProjectInfosFromBackend(forceRefresh: Boolean): SyncResult {
        if (!forceRefresh && System.currentTimeMillis() - lastInfoProjectInfoSync < Expiry.projectInfo.inWholeMilliseconds) {
            return SyncResult.UpToDate
        }
        val result = syncProjectInfosFromBackend(Module.Info)
        if (result == SyncResult.Synced) {
            lastInfoProjectInfoSync = System.currentTimeMillis()
        }
        return result
    }

    override suspend fun syncElementCreatorProjectInfosFromBackend(forceRefresh: Boolean): SyncResult {
        if (!forceRefresh && System.currentTimeMillis() - lastElementCreatorProjectInfoSync < Expiry.projectInfo.inWholeMilliseconds) {
            return SyncResult.UpToDate
        }
        val result = syncProjectInfosFromBackend(Module.ElementCreator)
        if (result == SyncResult.Synced) {
            lastElementCreatorProjectInfoSync = System.currentTimeMillis()
        }
        return result
    }

    override suspend fun syncHousekeepingProjectInfosFromBackend(forceRefresh: Boolean): SyncResult {
        // Outside the hotel flavour the housekeeping list is never fetched and its timestamp never
        // written; the flavour check comes before the expiry check, so forceRefresh has no effect
        // there.
        if (config.flavor != AppFlavor.Hotel) return SyncResult.UpToDate
        if (!forceRefresh && System.currentTimeMillis() - lastHousekeepingProjectInfoSync < Expiry.projectInfo.inWholeMilliseconds) {
            return SyncResult.UpToDate
        }
        val result = syncProjectInfosFromBackend(Module.Housekeeping)
        if (result == SyncResult.Synced) {
            lastHousekeepingProjectInfoSync = System.currentTimeMillis()
        }
        return result
    }

    /**
     * Shared body of the five list syncs; it picks the read call and the matching projectDao
     * update by module. A read that yields no data ends in Failure with nothing written. Otherwise
     * every DTO whose toModel(module) returns null is dropped, and the rest, even an empty list,
     * is passed to the update and reported as Synced.
     */
    private suspend fun syncProjectInfosFromBackend(module: Module): SyncResult {
        val resource = when (module) {
            Module.Quality -> backendApiService.readQualityProjectInfos()
            Module.Todo -> backendApiService.readTodoProjectInfos()
            Module.Info -> backendApiService.readInfoProjectInfos()
            Module.ElementCreator -> backendApiService.readElementCreatorProjectInfos()
            Module.Housekeeping -> backendApiService.readHousekeepingProjectInfos()
        }
        val data = resource.dataOrNull() ?: return SyncResult.Failure
        val projectInfos = data.mapNotNull { it.toModel(module) }
        when (module) {
            Module.Quality -> projectDao.updateQuality(projectInfos)
            Module.Todo -> projectDao.updateTodo(projectInfos)
            Module.Info -> projectDao.updateInfo(projectInfos)
            Module.ElementCreator -> projectDao.updateElementCreator(projectInfos)
            Module.Housekeeping -> projectDao.updateHousekeeping(projectInfos)
        }
        return SyncResult.Synced
    }

    /**
     * The lock is taken inside the timed block, so the logged duration includes any wait for
     * another sync of the same project. Calls for one project id run one after another, while
     * calls for different ids can overlap.
     */
    override suspend fun syncFromBackend(
        projectId: String,
        forceRefresh: ForceRefreshFields
    ): SyncResult {
        val (result, duration) = measureTimedValue {
            // The treeCount guard skips building log strings when no Timber tree is planted; the
            // same guard precedes every log call in this class.
            if (Timber.treeCount() > 0) Timber.v("Syncing from backend...")
            val mutex = mutexFor(projectId)
            mutex.withLock {
                var result: SyncResult = syncProject(
                    projectId,
                    forceRefresh.project,
                    forceRefresh.companies,
                    forceRefresh.hotelData
                )
                // The check runs after syncProject has finished, so it sees whatever syncProject
                // stored. Footprints and issues are synced even when syncProject returned Failure,
                // and their results are folded in with plus.
                if (projectDao.exists(projectId)) { // Footprints and issues are only synced for projects stored locally
                    result += syncFootprints(projectId, forceRefresh.footprints)
                    result += syncIssues(projectId, forceRefresh.issues)
                }
                result
            }
        }
        if (Timber.treeCount() > 0) {
            Timber.v("Sync from backend completed in ${duration.inWholeMilliseconds} ms.")
        }
        return result
    }

    /**
     * The device id is resolved first. Then hotel data, user companies and companies start
     * concurrently, while the project row is rebuilt only when forced or older than
     * Expiry.project. coroutineScope completes only after all its children, so an early Failure
     * still waits for the started hotel and company jobs, and their writes still happen.
     */
    private suspend fun syncProject(
        projectId: String,
        forceRefreshProject: Boolean,
        forceRefreshCompanies: Boolean,
        forceRefreshHotelData: Boolean
    ): SyncResult = coroutineScope {
        if (Timber.treeCount() > 0) Timber.v("Syncing project $projectId...")

        // Started and awaited at once: the stored device id, or in the hotel flavour a new one
        // asked from the backend.
        val deviceIdAsync = async(Dispatchers.IO) { fetchDeviceId(this@DefaultSyncService, projectId) }
        val deviceId = deviceIdAsync.await()

        // In the hotel flavour nothing else runs without a device id. In other flavours a null id
        // only means hotel data is not synced: hotelSyncResult stays null and counts as UpToDate
        // below.
        if (config.flavor == AppFlavor.Hotel && deviceId == null) {
            return@coroutineScope SyncResult.Failure
        }

        val hotelSyncResult = deviceId?.let { async { syncHotelData(projectId, it, forceRefreshHotelData) } }
        val userCompaniesResult = async { syncUserCompanies(projectId, forceRefreshCompanies) }
        val companiesResult = async { syncCompanies(projectId, forceRefreshCompanies) }

        val lastProjectSyncTime = projectDao.findLastProjectSyncTime(projectId)

        if (
            forceRefreshProject ||
            System.currentTimeMillis() - lastProjectSyncTime >= Expiry.project.inWholeMilliseconds
        ) {
            // Without stored project info the project cannot be built, so the call reports
            // Failure.
            val projectInfo = projectDao.findInfo(id = projectId)
                ?: return@coroutineScope SyncResult.Failure
            val inventoryCategoriesAsync = async { fetchInventoryCategories(this@DefaultSyncService, projectId) }
            val buildingElementsAsync = async { fetchBuildingElements(this@DefaultSyncService, projectId) }
            // The companies job yields the stored list when fresh, the fetched list after a
            // refresh, or null when the fetch failed. A null here or null building elements leaves
            // project null, and the call returns Failure without touching the last project sync
            // time.
            val companies = companiesResult.await().first
            val inventoryCategories = inventoryCategoriesAsync.await()
            val buildingElements = buildingElementsAsync.await()
            val project = if (companies != null && buildingElements != null) {
                if (config.flavor != AppFlavor.Hotel || deviceId != null) {
                    projectInfo.toModel(companies, buildingElements, inventoryCategories, deviceId)
                } else null
            } else null
            // The project sync time is stamped only after the rebuilt project is stored, so any
            // failure above keeps the project due on the next call.
            if (project != null) {
                projectDao.update(project)
                projectDao.updateLastProjectSyncTime(projectId, System.currentTimeMillis())
            } else {
                return@coroutineScope SyncResult.Failure
            }
            // Both branches fold hotel, user-company and company outcomes with the project's own
            // outcome: Synced after a rebuild, UpToDate otherwise. Awaiting companiesResult a
            // second time returns the same Pair again.
            val result = (hotelSyncResult?.await() ?: SyncResult.UpToDate)
                .plus(userCompaniesResult.await())
                .plus(companiesResult.await().second)
                .plus(SyncResult.Synced)
            if (Timber.treeCount() > 0) Timber.v("Project $projectId synced successfully.")
            result
        } else {
            val result = (hotelSyncResult?.await() ?: SyncResult.UpToDate)
                .plus(userCompaniesResult.await())
                .plus(companiesResult.await().second)
                .plus(SyncResult.UpToDate)
            if (Timber.treeCount() > 0) Timber.v("Project $projectId is up to date.")
            result
        }
    }

    /**
     * Returns UpToDate outside the hotel flavour or while the data is newer than Expiry.hotelData.
     * Room statuses and housekeeping tasks are requested in parallel, the tasks for the given
     * device id. If either request has no data, nothing is written and the timestamp stays, so the
     * next call retries. Statuses are written with update and tasks with merge, and the time is
     * stamped only after both.
     */
    internal suspend fun syncHotelData(
        projectId: String,
        deviceId: String,
        forceRefresh: Boolean
    ): SyncResult = coroutineScope {
        if (config.flavor != AppFlavor.Hotel) return@coroutineScope SyncResult.UpToDate
        val lastSyncTime = projectDao.findLastHotelRoomUnitStatusSyncTime(projectId)
        if (!forceRefresh && System.currentTimeMillis() - lastSyncTime < Expiry.hotelData.inWholeMilliseconds) {
            if (Timber.treeCount() > 0) Timber.v("Project $projectId: Hotel data is up to date.")
            return@coroutineScope SyncResult.UpToDate
        }
        val hotelRoomStatusDtosAsync = async { backendApiService.readHotelRoomStatus(projectId).dataOrNull() }
        val housekeepingTasksAsync = async { backendApiService.readHousekeepingTasks(projectId, deviceId).dataOrNull() }
        // When the room status request fails, the scope still waits for the task request to finish
        // before returning Failure.
        val roomStatusDtos = hotelRoomStatusDtosAsync.await() ?: return@coroutineScope SyncResult.Failure
        val housekeepingTaskDtos = housekeepingTasksAsync.await() ?: return@coroutineScope SyncResult.Failure
        val hotelRoomUnitStatuses = roomStatusDtos.mapNotNull { it.toModel(projectId) }
        hotelRoomUnitStatusDao.update(projectId, hotelRoomUnitStatuses)
        housekeepingTaskDao.merge(projectId, housekeepingTaskDtos.toModel(projectId))
        projectDao.updateLastHotelRoomUnitStatusSyncTime(projectId, System.currentTimeMillis())
        SyncResult.Synced.also {
            if (Timber.treeCount() > 0) {
                Timber.v("Hotel data for project $projectId synced successfully.")
            }
        }
    }

    /**
     * User companies are stored through replaceForUser without a project id, but their freshness
     * is tracked per project. Each project therefore refetches the same list when its own
     * timestamp expires, and a failed fetch returns Failure with nothing replaced.
     */
    internal suspend fun syncUserCompanies(projectId: String, forceRefresh: Boolean): SyncResult {
        val lastSyncTime = projectDao.findLastUserCompaniesSyncTime(projectId)
        if (!forceRefresh && System.currentTimeMillis() - lastSyncTime < Expiry.myCompanies.inWholeMilliseconds) {
            if (Timber.treeCount() > 0) Timber.v("Project $projectId: User companies are up to date.")
            return SyncResult.UpToDate
        }
        val userCompanies = backendApiService
            .readUserCompanies()
            .dataOrNull()
            ?.mapNotNull { it.toModel() }
            ?: return SyncResult.Failure
        companyDao.replaceForUser(userCompanies)
        projectDao.updateUserCompaniesSyncTime(projectId, System.currentTimeMillis())
        return SyncResult.Synced.also {
            if (Timber.treeCount() > 0) {
                Timber.v("User companies for project $projectId synced successfully.")
            }
        }
    }

    /**
     * Returns the company list together with the outcome so syncProject can build the project from
     * it. A fresh cache gives the stored companies with UpToDate, and a request without data gives
     * null with Failure. Otherwise the fetched list, minus entries whose toModel returns null,
     * replaces the project's stored companies, the time is stamped, and the list is returned with
     * Synced.
     */
    internal suspend fun syncCompanies(
        projectId: String,
        forceRefresh: Boolean
    ): Pair<List<Company>?, SyncResult> {
        val lastSyncTime = projectDao.findLastCompaniesSyncTime(projectId)
        val companies: List<Company> = if (
            !forceRefresh &&
            System.currentTimeMillis() - lastSyncTime < Expiry.companies.inWholeMilliseconds
        ) {
            val upToDate = companyDao.findAll(projectId) to SyncResult.UpToDate
            if (Timber.treeCount() > 0) Timber.v("Project $projectId: Companies are up to date.")
            return upToDate
        } else {
            backendApiService
                .readCompanies(projectId)
                .dataOrNull()
                ?.mapNotNull { it.toModel(projectId) }
                ?: return null to SyncResult.Failure
        }
        companyDao.replace(projectId, companies)
        projectDao.updateCompaniesSyncTime(projectId, System.currentTimeMillis())
        return companies to SyncResult.Synced.also {
            if (Timber.treeCount() > 0) {
                Timber.v("Companies for project $projectId synced successfully.")
            }
        }
    }

    /**
     * Footprints are refetched when forced or at least Expiry.footprints old. A request without
     * data returns Failure before anything is persisted and leaves the timestamp, so the next call
     * retries. Mapped footprints are written through persistFootprints on the main dispatcher
     * before the time is stamped.
     */
    private suspend fun syncFootprints(projectId: String, forceRefresh: Boolean): SyncResult {
        if (Timber.treeCount() > 0) Timber.v("Syncing footprints for project $projectId...")

        val lastSyncTime = projectDao.findLastFootprintsSyncTime(projectId)
        if (!forceRefresh && System.currentTimeMillis() - lastSyncTime < Expiry.footprints.inWholeMilliseconds) {
            if (Timber.treeCount() > 0) Timber.v("Footprints for project $projectId up to date.")
            return SyncResult.UpToDate
        } else {
            val backendFootprints = backendApiService
                .readFootprints(projectId)
                .dataOrNull()
                ?.mapNotNull { it.toModel(projectId) }
                ?: return SyncResult.Failure
            persistFootprints(projectId, backendFootprints)
            projectDao.updateLastFootprintsSyncTime(projectId, System.currentTimeMillis())
        }
        return SyncResult.Synced
    }

    /**
     * Defects and infos are fetched in parallel and stored together in one persistIssues call. If
     * either fetch returns null, nothing is persisted and the timestamp stays. Both kinds share
     * the quality issues sync time for freshness.
     */
    private suspend fun syncIssues(projectId: String, forceRefresh: Boolean): SyncResult {
        if (Timber.treeCount() > 0) Timber.v("Syncing issues for project $projectId...")

        val lastIssuesSyncTime = projectDao.findLastQualityIssuesSyncTime(projectId)
        if (forceRefresh || System.currentTimeMillis() - lastIssuesSyncTime >= Expiry.issues.inWholeMilliseconds) {
            return coroutineScope {
                val defectsResult = async { DefectsFetch(this@DefaultSyncService, projectId).fetch() }
                // Infos belong to the construction flavour only; elsewhere the list is empty.
                val infosResult = async { InfosFetch(this@DefaultSyncService, projectId).fetch() }
                val defects = defectsResult.await()
                val infos = infosResult.await()
                if (defects == null || infos == null) {
                    return@coroutineScope SyncResult.Failure
                }
                persistIssues(projectId, defects + infos)
                projectDao.updateLastQualityIssuesSyncTime(projectId, System.currentTimeMillis())
                if (Timber.treeCount() > 0) {
                    Timber.v("Issues for project $projectId synced successfully.")
                }
                return@coroutineScope SyncResult.Synced
            }
        } else {
            if (Timber.treeCount() > 0) Timber.v("Issues for project $projectId up to date.")
            return SyncResult.UpToDate
        }
    }

    /**
     * The upload order is hotel tasks, then building elements, then issues. The offline check
     * returns from syncToBackend directly out of the inline measureTimedValue lambda, so an
     * offline call neither starts the image service nor logs a duration.
     */
    override suspend fun syncToBackend(projectId: String): SyncResult {
        val (result, duration) = measureTimedValue {
            if (Timber.treeCount() > 0) Timber.v("Syncing to backend...")

            if (!connectivityService.isConnected()) {
                return SyncResult.Failure
            }

            val hotelDataResult = syncHotelDataToBackend(projectId)
            val elementsResult = syncElementsToBackend(projectId)
            // When the element upload fails, issues are not sent and the outcome is Failure alone.
            // Otherwise the element, issue and hotel outcomes are folded together.
            val finalResult = if (elementsResult == SyncResult.Failure) {
                SyncResult.Failure
            } else {
                val issuesResult = syncIssuesToBackend(projectId)
                elementsResult + issuesResult + hotelDataResult
            }

            return@measureTimedValue finalResult
        }

        // The image service is started only when ActivityTracker has a current activity, and that
        // activity is used as the context. This happens after every attempt that got past the
        // connectivity check, whatever its result.
        activityTracker.currentActivity?.let { activity ->
            ContextCompat.startForegroundService(
                activity,
                Intent(activity, SyncImageService::class.java)
            )
        }

        if (Timber.treeCount() > 0) {
            Timber.v("Sync to backend attempt completed in ${duration.inWholeMilliseconds} ms.")
        }
        return result
    }

    /**
     * Pending elements come from the package-level syncElementsToBackend. It is qualified because
     * an unqualified call here would resolve to this member and recurse. Elements are sent in
     * chunks of ELEMENTS_BATCH_SIZE_FOR_UPLOAD, so 120 elements become requests of 50, 50 and 20.
     * Each chunk is merged before the next is sent, so a failure on the third chunk returns
     * Failure with the first two already merged. No pending elements gives UpToDate with no
     * request.
     */
    private suspend fun syncElementsToBackend(projectId: String): SyncResult {
        val elementsToSend = withContext(Dispatchers.Main) {
            com.brasano.sync.syncElementsToBackend(projectId)
        }

        if (elementsToSend.isEmpty()) return SyncResult.UpToDate

        elementsToSend.chunked(ELEMENTS_BATCH_SIZE_FOR_UPLOAD).forEach { elementsChunk ->
            if (Timber.treeCount() > 0) {
                Timber.v(
                    "Sending ${elementsChunk.size} building element creations to backend:\n" +
                        "${elementsChunk.map { it.id }}..."
                )
            }

            // A chunk whose request yields no data ends the whole upload with Failure; later
            // chunks are not sent.
            val backendElements = backendApiService
                .createNonRoomBuildingElements(projectId, elementsChunk)
                .dataOrNull()
                ?: return SyncResult.Failure

            if (Timber.treeCount() > 0) {
                Timber.v("Merging ${elementsChunk.size} backend building elements...")
            }

            mergeElementsLocally(projectId, backendElements, elementsChunk)
        }

        return SyncResult.Synced
    }

    /**
     * The size check throws IllegalArgumentException before the merge transaction runs when the
     * backend returns a different number of results than elements sent. The merge itself runs on
     * the main dispatcher.
     */
    private suspend fun mergeElementsLocally(
        projectId: String,
        backendElements: List<ElementsCreationResultDto?>,
        localElements: List<BuildingElement>
    ) {
        require(backendElements.size == localElements.size) {
            "Got ${backendElements.size} backend elements, but have ${localElements.size} local " +
                    "elements. Should be same size."
        }

        withContext(Dispatchers.Main) {
            mergeElementsLocallyRealmTransaction(projectId, backendElements, localElements)
        }
    }

    /**
     * The link transaction runs before the lookups, so updated and created issues are read after
     * LinkIssuesToBuildingElements has been applied. Issues are split by type and sent in a fixed
     * order: defect updates, info updates, defect creations, info creations. The first failing
     * request returns Failure and skips every later step.
     */
    private suspend fun syncIssuesToBackend(projectId: String): SyncResult {
        withContext(Dispatchers.Main) { syncIssuesRealmTransaction(LinkIssuesToBuildingElements()) }

        val issuesToUpdate = withContext(Dispatchers.Main) { findUpdatedIssues(projectId) }
        val issuesToCreate = withContext(Dispatchers.Main) { findCreatedIssues(projectId) }

        if (issuesToUpdate.isEmpty() && issuesToCreate.isEmpty()) return SyncResult.UpToDate

        val defectsToUpdate = issuesToUpdate.filter { it.type == IssueType.Defect }
        val infosToUpdate = issuesToUpdate.filter { it.type == IssueType.Info }
        val defectsToCreate = issuesToCreate.filter { it.type == IssueType.Defect }
        val infosToCreate = issuesToCreate.filter { it.type == IssueType.Info }

        updateIssues(
            "defects",
            defectsToUpdate
        ) { defectsChunk -> backendApiService.updateIssues(projectId, defectsChunk) } ?: return SyncResult.Failure

        updateIssues(
            "infos",
            infosToUpdate
        ) { infosChunk -> backendApiService.updateInfos(projectId, infosChunk) } ?: return SyncResult.Failure

        createIssues(
            projectId,
            "defects",
            defectsToCreate
        ) { defectsChunk -> backendApiService.createIssues(projectId, defectsChunk) } ?: return SyncResult.Failure

        createIssues(
            projectId,
            "infos",
            infosToCreate
        ) { infosChunk -> backendApiService.createInfos(projectId, infosChunk) } ?: return SyncResult.Failure

        if (Timber.treeCount() > 0) Timber.v("Sync of issues to backend complete!")
        return SyncResult.Synced
    }

    /**
     * Returns Unit when every chunk succeeds and null at the first chunk whose request yields no
     * data. Because the function is inline, the return null inside forEach leaves updateIssues
     * itself, and the block may call suspend functions. Each accepted chunk is marked as sent
     * before the next chunk goes out, so chunks accepted before a failure stay marked. An empty
     * list returns Unit without a request.
     */
    private suspend inline fun updateIssues(
        description: String,
        issuesToUpdate: List<Issue>,
        block: (List<Issue>) -> Resource<List<IssueUpdateResultDto>>
    ): Unit? {
        issuesToUpdate.chunked(ISSUE_BATCH_SIZE_FOR_UPLOAD).forEach { chunk ->
            if (Timber.treeCount() > 0) {
                Timber.v(
                    "Sending ${chunk.size} $description updates to backend:\n" +
                        "${chunk.map { it.id }}"
                )
            }
            block(chunk).dataOrNull() ?: return null
            if (Timber.treeCount() > 0) Timber.v("Marking ${chunk.size} $description as sent...")
            markAsSent(chunk)
        }
        return Unit
    }

    /**
     * Follows the same chunking and null-on-failure rules as updateIssues. Each accepted chunk's
     * results are merged into the local issues through mergeIssuesLocally instead of being marked
     * as sent.
     */
    private suspend inline fun createIssues(
        projectId: String,
        description: String,
        issuesToCreate: List<Issue>,
        block: (List<Issue>) -> Resource<List<IssueUpdateResultDto>>
    ): Unit? {
        issuesToCreate.chunked(ISSUE_BATCH_SIZE_FOR_UPLOAD).forEach { chunk ->
            if (Timber.treeCount() > 0) {
                Timber.v(
                    "Sending ${chunk.size} $description creations to backend:\n" +
                        "${chunk.map { it.id }}..."
                )
            }
            val backendResults = block(chunk).dataOrNull() ?: return null
            if (Timber.treeCount() > 0) Timber.v("Merging ${chunk.size} backend $description...")
            mergeIssuesLocally(projectId, backendResults, chunk)
        }
        return Unit
    }

    /**
     * Runs markAsSentRealmTransaction on the main dispatcher; an empty list does nothing.
     */
    private suspend fun markAsSent(issues: List<Issue>) {
        if (issues.isEmpty()) return
        withContext(Dispatchers.Main) {
            markAsSentRealmTransaction(issues)
        }
    }

    private suspend fun mergeIssuesLocally(
        projectId: String,
        backendIssues: List<IssueUpdateResultDto>,
        localIssues: List<Issue>
    ) {
        // Like the element merge, a count mismatch throws before the local transaction starts.
        require(backendIssues.size == localIssues.size) {
            "Got ${backendIssues.size} backend issues, but have ${localIssues.size} local " +
                    "issues. Should be same size."
        }

        withContext(Dispatchers.Main) {
            mergeIssuesLocallyRealmTransaction(projectId, backendIssues, localIssues)
        }
    }

    /**
     * Each modified task is sent in its own request, and a failed request does not stop the loop.
     * Only tasks whose request returned data are stored with SyncState.Unchanged; the rest keep
     * their state for findModified to return them again. For three tasks where the second fails,
     * tasks one and three become Unchanged, task two stays, and Failure is folded into the Synced
     * starting value.
     */
    override suspend fun syncHotelDataToBackend(projectId: String): SyncResult {
        if (config.flavor != AppFlavor.Hotel) return SyncResult.UpToDate
        val updatedTasks = housekeepingTaskDao.findModified(projectId)
        if (updatedTasks.isEmpty()) return SyncResult.UpToDate
        if (Timber.treeCount() > 0) {
            Timber.v("Sending ${updatedTasks.size} housekeeping tasks to backend...")
        }
        var result: SyncResult = SyncResult.Synced
        updatedTasks.forEachIndexed { index, task ->
            result += backendApiService.updateHousekeepingTask(
                projectId,
                task.roomGroupId,
                task.cleaningStatus,
                task.sanitizedTime,
                task.ventilatedTime
            ).dataOrNull()
                ?.let {
                    if (Timber.treeCount() > 0) {
                        Timber.v("Success: Housekeeping task ${index + 1}/${updatedTasks.size}")
                    }
                    housekeepingTaskDao.update(task.copy(syncState = SyncState.Unchanged))
                    SyncResult.Synced
                }
                ?: SyncResult.Failure.also {
                    if (Timber.treeCount() > 0) {
                        Timber.v("Failure: Housekeeping task ${index + 1}/${updatedTasks.size}")
                    }
                }
        }
        return result
    }

    /**
     * The first emission of the issue flow is used as a snapshot of the project's issues. Their
     * ids replace the project's image download jobs, and the image service is then started with
     * the injected context. A project without issues passes an empty id list.
     */
    override suspend fun triggerSyncImagesFromBackend(projectId: String) {
        val issueIds = issueDao.findAllForProject(projectId = projectId)
            .first()
            .map { it.id }
        imageDownloadJobDao.replaceAll(projectId, issueIds)
        triggerImageSyncService()
    }

    private fun triggerImageSyncService() {
        val intent = Intent(context, SyncImageService::class.java)
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Runs the package-level persistFootprints on the main dispatcher, passing the list first and
     * the project id second.
     */
    private suspend fun persistFootprints(projectId: String, footprints: List<Footprint>) {
        withContext(Dispatchers.Main) {
            com.brasano.sync.persistFootprints(footprints, projectId)
        }
    }

    /**
     * Runs the package-level persistIssues on the main dispatcher with the combined defect and
     * info list.
     */
    private suspend fun persistIssues(projectId: String, issues: List<Issue>) {
        withContext(Dispatchers.Main) {
            com.brasano.sync.persistIssues(issues, projectId)
        }
    }

    /**
     * Upload batch sizes: 50 elements or 50 issues per request, so 101 issues of one kind go out
     * as 50, 50 and 1.
     */
    companion object {
        private const val ELEMENTS_BATCH_SIZE_FOR_UPLOAD = 50
        private const val ISSUE_BATCH_SIZE_FOR_UPLOAD = 50
    }
}
