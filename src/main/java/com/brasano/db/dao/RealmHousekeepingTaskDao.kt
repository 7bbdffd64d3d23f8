/*
 * Stores housekeeping tasks in the default Realm, converting between HousekeepingTaskEntity rows
 * and HousekeepingTask models through the toEntity and toModel mappers. Live reads return flows
 * that keep their own Realm instance open until collection ends, while one-shot reads and writes
 * open an instance on the main dispatcher and close it afterwards. Writes run in awaited
 * transactions. updateCleaningStatus flags a task as Updated, findModified returns those flagged
 * tasks, and merge applies an incoming list without touching entries that carry that flag.
 */
package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.CleaningStatus
import com.brasano.db.entity.Entity
import com.brasano.db.entity.hotel.HousekeepingTaskEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import com.brasano.db.realm.findFirstAsFlow
import com.brasano.db.realm.suspendingFindAll
import com.brasano.db.realm.suspendingFindFirst
import com.brasano.util.flow.lazyFlow
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.mapNotNull

class RealmHousekeepingTaskDao : HousekeepingTaskDao {
    override fun find(id: String): Flow<HousekeepingTask> = lazyFlow {
        // The flow's Realm is opened on the main dispatcher, which gives the looper thread that
        // Realm's change notifications need.
        withContext(Dispatchers.Main) {
            // onCompletion below closes this instance once collection ends, whether normally, by
            // error or by cancellation; mapNotNull drops null results, so nothing is emitted while
            // no entity has this id.
            Realm.getDefaultInstance().let { realm ->
                realm.where<HousekeepingTaskEntity>()
                    .equalTo(Entity.id, id)
                    .findFirstAsFlow()
                    .mapNotNull { entity -> entity?.toModel() }
                    .onCompletion { realm.close() }
            }
        }
    }

    /**
     * Emits the project's tasks again on every change. Tasks not Cleaned come before Cleaned ones
     * because false sorts before true, and each group is ordered by roomGroupNumber. For example,
     * Cleaned 101, open 205 and open 110 come out as 110, 205, 101.
     */
    override fun findAll(projectId: String): Flow<List<HousekeepingTask>> = lazyFlow {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().let { realm ->
                realm.where<HousekeepingTaskEntity>()
                    .equalTo(HousekeepingTaskEntity::projectId.name, projectId)
                    .findAllAsFlow()
                    .map { list -> list.map { e -> e.toModel() } }
                    // Sort by status then room number
                    .map { list ->
                        list.sortedWith(
                            compareBy<HousekeepingTask> { task -> task.cleaningStatus is CleaningStatus.Cleaned }
                                .thenBy { task -> task.roomGroupNumber }
                        )
                    }
                    .onCompletion { realm.close() }
            }
        }
    }

    /**
     * Reuses findAll's live query and drops the list, so a subscriber gets one signal per change
     * to the project's tasks.
     */
    override fun changes(projectId: String): Flow<Unit> = findAll(projectId).map { }

    override suspend fun update(task: HousekeepingTask) {
        withContext(Dispatchers.Main) {
            // use closes the instance after the awaited transaction returns, including when it
            // throws.
            Realm.getDefaultInstance().use {
                // insertOrUpdate replaces a stored entity with the same primary key, or inserts
                // one if there is none.
                it.executeTransactionAwait { r ->
                    r.insertOrUpdate(task.toEntity())
                }
            }
        }
    }

    override suspend fun merge(projectId: String, tasks: List<HousekeepingTask>) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use {
                // Deletion and upserts share one transaction, so they are applied together or not
                // at all. Only Unchanged entries missing from tasks are deleted, so locally
                // Updated entries survive even when the incoming list omits them.
                it.executeTransactionAwait { r ->
                    val taskMap = tasks.associateBy { task -> task.id }

                    // Delete the project's unchanged entries absent from the given tasks
                    r.where<HousekeepingTaskEntity>()
                        .equalTo(HousekeepingTaskEntity::projectId.name, projectId)
                        .equalTo(HousekeepingTaskEntity::syncStateStr.name, SyncState.Unchanged.name)
                        .findAll()
                        .filter { e -> e.id !in taskMap.keys }
                        .forEach { entity -> entity.deleteFromRealm() }

                    // Each incoming task is paired with the stored entry of the same id. If stored
                    // X is Updated, the incoming X is ignored; if it is Unchanged or absent, the
                    // incoming X is written.
                    tasks
                        .map { entity -> entity to r.where<HousekeepingTaskEntity>().equalTo(Entity.id, entity.id).findFirst()?.toModel() }
                        .forEach { (task, entity) ->
                            // Only save the given task locally if:
                            // 1. We have nothing cached, or
                            // 2. The cached entry hasn't been modified locally
                            if (entity == null || entity.syncState == SyncState.Unchanged) {
                                r.insertOrUpdate(task.toEntity())
                            }
                        }
                }
            }
        }
    }

    /**
     * Returns null when no task has this roomGroupId; the query applies no sort, so if several
     * match, which one is returned is not fixed.
     */
    override suspend fun findForRoomGroup(roomGroupId: String): HousekeepingTask? = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use {
            it.where<HousekeepingTaskEntity>()
                .equalTo(HousekeepingTaskEntity::roomGroupId.name, roomGroupId)
                .suspendingFindFirst()?.toModel()
        }
    }

    /**
     * Returns only tasks carrying the Updated flag that updateCleaningStatus sets.
     */
    override suspend fun findModified(projectId: String): List<HousekeepingTask> = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use {
            it.where<HousekeepingTaskEntity>()
                .equalTo(HousekeepingTaskEntity::projectId.name, projectId)
                .equalTo(HousekeepingTaskEntity::syncStateStr.name, SyncState.Updated.name)
                .suspendingFindAll().map { e -> e.toModel() }
        }
    }

    override suspend fun updateCleaningStatus(taskId: String, status: CleaningStatus) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use {
                it.executeTransactionAwait { r ->
                    val entity = r.where<HousekeepingTaskEntity>()
                        .equalTo(Entity.id, taskId)
                        .findFirst()
                    // An unknown taskId leaves the store untouched and raises no error.
                    if (entity != null) {
                        entity.cleaningStatusStr = status.name
                        // The Updated flag keeps merge from overwriting or deleting this task and
                        // makes findModified return it.
                        entity.syncState = SyncState.Updated
                    }
                }
            }
        }
    }
}
