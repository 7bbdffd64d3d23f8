/*
 * Persists projects, their per-project sync timestamps and device id, and their module-scoped
 * project infos in the default Realm, and maps between Realm entities and core models. Every
 * method opens its own default Realm instance and closes it through use, so no Realm state is kept
 * between calls. Writers switch to Dispatchers.Main and change data inside one executeTransaction.
 * Readers run on the caller's thread and turn entities into models before the instance closes.
 * Timestamps are stored as Date and read back as epoch milliseconds, with 0L standing in for a
 * missing value.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.ProjectInfo
import com.brasano.db.entity.Entity
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.entity.ProjectEntity
import com.brasano.db.entity.ProjectInfoEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Holds no fields, so an instance can be shared, but each call pays for opening and closing a
 * Realm instance.
 */
internal class RealmProjectDao : ProjectDao {

    /**
     * Drops the companies, categories and unchanged elements the project no longer has, keeps
     * elements with local changes, and writes the rest, in one transaction.
     */
    override suspend fun update(project: Project) = updateProjectInRealm(project)

    // Each replaces the stored infos of its module, stale rows included, in one transaction.
    override suspend fun updateQuality(projectInfos: List<ProjectInfo>) = updateQualityTransaction(projectInfos)

    /**
     * Like updateQuality, the other module updates delegate to their own transaction helper, each
     * scoped to its module's infos.
     */
    override suspend fun updateTodo(projectInfos: List<ProjectInfo>) = updateTodoTransaction(projectInfos)

    override suspend fun updateInfo(projectInfos: List<ProjectInfo>) = updateInfoTransaction(projectInfos)

    override suspend fun updateElementCreator(projectInfos: List<ProjectInfo>) = updateElementCreatorTransaction(projectInfos)

    override suspend fun updateHousekeeping(projectInfos: List<ProjectInfo>) = updateHousekeepingTransaction(projectInfos)

    /**
     * The setters look the project up by Entity.id and assign through ?., so an unknown projectId
     * writes nothing and creates no row. The transaction commits empty in that case.
     */
    override suspend fun updateDeviceId(projectId: String, deviceId: String) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.deviceId = deviceId } } }
    }

    /**
     * Date(time) keeps the epoch milliseconds as given, and findLastProjectSyncTime reads them
     * back through Date.time. For example, 1000L is stored and later returned as 1000L.
     */
    override suspend fun updateLastProjectSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastProjectSyncTime = Date(time) } } }
    }

    /**
     * This and the following sync-time setters follow the same lookup-and-assign pattern. Each one
     * touches only its own Date field on the ProjectEntity.
     */
    override suspend fun updateLastQualityIssuesSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastQualityIssuesSyncTime = Date(time) } } }
    }

    override suspend fun updateLastTodoIssuesSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastTodoIssuesSyncTime = Date(time) } } }
    }

    /**
     * The write goes to lastFootprintSyncTime (singular), which is the same field
     * findLastFootprintsSyncTime reads.
     */
    override suspend fun updateLastFootprintsSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastFootprintSyncTime = Date(time) } } }
    }

    override suspend fun updateLastHotelRoomUnitStatusSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastHotelRoomUnitStatusSyncTime = Date(time) } } }
    }

    override suspend fun updateUserCompaniesSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastUserCompaniesSyncTime = Date(time) } } }
    }

    /**
     * These are the user-companies and companies sync times. They are separate fields, so setting
     * one leaves the other unchanged.
     */
    override suspend fun updateCompaniesSyncTime(projectId: String, time: Long) {
        withContext(Dispatchers.Main) { Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastCompaniesSyncTime = Date(time) } } }
    }

    /**
     * Unlike the suspend setters, the readers have no withContext. They run on whatever thread
     * calls them.
     */
    override fun exists(projectId: String): Boolean =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst() != null }

    /**
     * toModel runs inside use because managed Realm objects cannot be read once their instance is
     * closed. The returned Project is a plain model.
     */
    override fun find(projectId: String): Project? =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.toModel() }

    /**
     * Returns null both when the project is missing and when it has no stored device id.
     */
    override fun deviceId(projectId: String): String? =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.deviceId }

    /**
     * Returns 0L both when no project matches and when the timestamp was never set. Callers cannot
     * tell these two cases apart.
     */
    override fun findLastProjectSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastProjectSyncTime?.time ?: 0L }

    override fun findLastQualityIssuesSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastQualityIssuesSyncTime?.time ?: 0L }

    override fun findLastTodoIssuesSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastTodoIssuesSyncTime?.time ?: 0L }

    /**
     * Reads lastFootprintSyncTime, the field written by updateLastFootprintsSyncTime.
     */
    override fun findLastFootprintsSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastFootprintSyncTime?.time ?: 0L }

    override fun findLastHotelRoomUnitStatusSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastHotelRoomUnitStatusSyncTime?.time ?: 0L }

    override fun findLastUserCompaniesSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastUserCompaniesSyncTime?.time ?: 0L }

    override fun findLastCompaniesSyncTime(projectId: String): Long =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectEntity>().equalTo(Entity.id, projectId).findFirst()?.lastCompaniesSyncTime?.time ?: 0L }

    /**
     * Matches moduleStr against the enum constant's name string, so only the Quality rows are
     * read. They are mapped to models, then sorted with ProjectNameComparator after the query
     * rather than by Realm.
     */
    override fun findQualityProjectInfos(): List<ProjectInfo> =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectInfoEntity>().equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.Quality.name).findAll().map { it.toModel() }.sortedWith(ProjectNameComparator()) }

    override fun findTodoProjectInfos(): List<ProjectInfo> =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectInfoEntity>().equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.Todo.name).findAll().map { it.toModel() }.sortedWith(ProjectNameComparator()) }

    override fun findInfoProjectInfos(): List<ProjectInfo> =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectInfoEntity>().equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.Info.name).findAll().map { it.toModel() }.sortedWith(ProjectNameComparator()) }

    override fun findElementCreatorProjectInfos(): List<ProjectInfo> =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectInfoEntity>().equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.ElementCreator.name).findAll().map { it.toModel() }.sortedWith(ProjectNameComparator()) }

    /**
     * The five module list readers differ only in the ModuleEntity constant they filter on. Each
     * returns an empty list when no rows of that module exist.
     */
    override fun findHousekeepingProjectInfos(): List<ProjectInfo> =
        Realm.getDefaultInstance().use { realm -> realm.where<ProjectInfoEntity>().equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.Housekeeping.name).findAll().map { it.toModel() }.sortedWith(ProjectNameComparator()) }

    /**
     * Here id is matched against ProjectInfoEntity.projectId, not Entity.id. A given module is
     * converted to its entity name so it compares equal to the stored moduleStr. With a null
     * module, the result is whichever matching row findFirst returns.
     */
    override fun findInfo(module: Module?, id: String): ProjectInfo? =
        Realm.getDefaultInstance().use { realm ->
            realm.where<ProjectInfoEntity>()
                    .equalTo(ProjectInfoEntity::projectId.name, id)
                    .apply {
                        // Without a module the first info of the project is returned.
                        module?.let { module ->
                            equalTo(ProjectInfoEntity::moduleStr.name, module.toEntity().name)
                        }
                    }
                    .findFirst()
                    ?.toModel()
        }
}
