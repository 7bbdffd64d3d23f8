/*
 * Serves project lists and projects by first asking SyncService to pull data from the backend and
 * then reading the local copy through ProjectDao, and removes projects and their dependent records
 * from Realm. Each find method awaits its sync step before the DAO query, while the refresh
 * methods only force a sync and return nothing. The two cascading deletes open the default Realm
 * on the main dispatcher, run one write transaction and pass each matching ProjectEntity to
 * delete.
 */
package com.brasano.repo

import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.ProjectInfo
import com.brasano.db.dao.ProjectDao
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.entity.ProjectEntity
import com.brasano.db.entity.hotel.HousekeepingTaskEntity
import com.brasano.sync.SyncService
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

class DefaultProjectRepo(
        private val config: AppConfiguration,
        private val syncService: SyncService,
        private val projectDao: ProjectDao
) : ProjectRepo {

    /**
     * The when is used as an expression over Module, so a new Module value will not compile until
     * it gets a branch here.
     */
    override suspend fun findAllProjectInfosFor(module: Module): List<ProjectInfo> {
        return when (module) {
            Module.Quality -> findAllQualityProjectInfos()
            Module.Todo -> findAllTodoProjectInfos()
            Module.Info -> findAllInfoProjectInfos()
            Module.ElementCreator -> findAllElementCreatorProjectInfos()
            Module.Housekeeping -> findAllHousekeepingProjectInfos()
        }
    }

    /**
     * The sync is awaited before the DAO query, so the list returned is read after whatever the
     * sync wrote locally; the same sync-then-read order holds for the other module lookups below.
     */
    override suspend fun findAllQualityProjectInfos(): List<ProjectInfo> {
        syncService.syncQualityProjectInfosFromBackend()
        return projectDao.findQualityProjectInfos()
    }

    override suspend fun findAllTodoProjectInfos(): List<ProjectInfo> {
        syncService.syncTodoProjectInfosFromBackend()
        return projectDao.findTodoProjectInfos()
    }

    override suspend fun findAllInfoProjectInfos(): List<ProjectInfo> {
        syncService.syncInfoProjectInfosFromBackend()
        return projectDao.findInfoProjectInfos()
    }

    override suspend fun findAllElementCreatorProjectInfos(): List<ProjectInfo> {
        syncService.syncElementCreatorProjectInfosFromBackend()
        return projectDao.findElementCreatorProjectInfos()
    }

    override suspend fun findAllHousekeepingProjectInfos(): List<ProjectInfo> {
        // The Construction flavor returns an empty list without touching the backend; only the
        // Hotel flavor syncs and queries housekeeping project infos.
        return when (config.flavor) {
            AppFlavor.Construction -> emptyList()
            AppFlavor.Hotel -> {
                syncService.syncHousekeepingProjectInfosFromBackend()
                projectDao.findHousekeepingProjectInfos()
            }
        }
    }

    /**
     * Syncs just this id and then reads it locally; use findLocally to skip the backend call.
     */
    override suspend fun find(id: String): Project? {
        syncService.syncFromBackend(id)
        return findLocally(id)
    }

    override suspend fun exists(id: String): Boolean {
        syncService.syncFromBackend(id)
        return existsLocally(id)
    }

    /**
     * Unlike existsLocally this is not suspend, so it can be called outside a coroutine.
     */
    override fun findLocally(id: String): Project? {
        return projectDao.find(id)
    }

    override suspend fun existsLocally(id: String): Boolean {
        return projectDao.exists(id)
    }

    /**
     * Syncs the infos of every module, not only the requested one, before looking up the single
     * info.
     */
    override suspend fun findInfo(module: Module, id: String): ProjectInfo? {
        syncService.syncAllInfosFromBackend()
        return projectDao.findInfo(module, id)
    }

    // Removes the project together with its categories, issues, housekeeping tasks, elements and companies
    fun delete(realm: Realm, project: ProjectEntity) {
        // Must be called inside a write transaction. Issues are matched through their
        // buildingElement link, so they are deleted before the building elements; deleting the
        // elements first would leave those issues unmatched by this query.
        project.inventoryCategories.deleteAllFromRealm()
        realm.where(IssueEntity::class.java)
                .equalTo("buildingElement.projectId", project.id)
                .findAll()
                .deleteAllFromRealm()
        realm.where<HousekeepingTaskEntity>()
                .equalTo(HousekeepingTaskEntity::projectId.name, project.id)
                .findAll()
                .deleteAllFromRealm()
        project.buildingElements.deleteAllFromRealm()
        project.companies.deleteAllFromRealm()
        // The project goes last because the lists above are reached through it and it cannot be
        // read once removed.
        project.deleteFromRealm()
    }

    /**
     * forceRefresh = true is passed here, while the find methods call the same sync with its
     * default.
     */
    override suspend fun refreshQualityInfos() {
        syncService.syncQualityProjectInfosFromBackend(forceRefresh = true)
    }

    override suspend fun refreshTodoInfos() {
        syncService.syncTodoProjectInfosFromBackend(forceRefresh = true)
    }

    override suspend fun refreshInfoInfos() {
        syncService.syncInfoProjectInfosFromBackend(forceRefresh = true)
    }

    override suspend fun refreshElementCreatorInfos() {
        syncService.syncElementCreatorProjectInfosFromBackend(forceRefresh = true)
    }

    override suspend fun refreshHousekeepingInfos() {
        syncService.syncHousekeepingProjectInfosFromBackend(forceRefresh = true)
    }

    override suspend fun deleteCascadingly(id: String) {
        // The Realm instance is confined to the thread that opened it; use closes it after the
        // awaited transaction finishes.
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { transactionRealm ->
                    transactionRealm.where<ProjectEntity>()
                            .equalTo(Entity.id, id)
                            .findFirst()
                            ?.let { delete(transactionRealm, it) }
                }
            }
        }
    }

    /**
     * Every project is deleted inside a single transaction, so an exception in any delete cancels
     * the whole batch.
     */
    override suspend fun deleteAllCascadingly() {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { transactionRealm ->
                    transactionRealm.where<ProjectEntity>()
                            .findAll()
                            .forEach { delete(transactionRealm, it) }
                }
            }
        }
    }
}
