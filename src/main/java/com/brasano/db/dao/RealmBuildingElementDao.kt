/*
 * Reads and writes building elements kept in the default Realm, turning entities into models with
 * toModel and models into entities with toEntity. The flow queries open their Realm on Main only
 * when collected and close it in onCompletion. findFirst and issueCount instead query on the
 * caller's thread and close through use. Writes switch to Main and run one awaited transaction.
 * changes reuses findAll, so it fires whenever any element of the project, rooms included,
 * changes. create also links the new entity into its project's element list, which update does not
 * do.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.buildingPart
import com.brasano.core.model.project.floor
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.entity.ProjectEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import com.brasano.db.realm.findFirstAsFlow
import com.brasano.db.realm.suspendingFindAll
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext

/**
 * Realm instances and their results are bound to the thread that opened them, so every method
 * opens its instance on the thread where it queries. A flow keeps its instance open until its
 * collection ends, as its query runs when it is collected.
 */
class RealmBuildingElementDao : BuildingElementDao {

  /**
   * Emits null when no element has this id, because the first-result flow passes null through the
   * map.
   */
  override fun find(id: String): Flow<BuildingElement?> =
      flow {
        emitAll(
            withContext(Dispatchers.Main) {
              // let is used rather than use, since use would close the Realm before the returned
              // flow is collected.
              Realm.getDefaultInstance().let { realm ->
                realm
                    .where<BuildingElementEntity>()
                    .equalTo(Entity.id, id)
                    .findFirstAsFlow()
                    .map { it?.toModel() }
                    .onCompletion { realm.close() }
              }
            })
      }

  /**
   * Results are ascending by zIndex; with includeRooms false, an extra isRoom == false condition
   * drops rooms, so elements at zIndex 1 (wall) and 2 (room) yield only the wall.
   */
  override fun findAll(projectId: String, includeRooms: Boolean): Flow<List<BuildingElement>> =
      flow {
        emitAll(
            withContext(Dispatchers.Main) {
              Realm.getDefaultInstance().let { realm ->
                val elements =
                    realm
                        .where<BuildingElementEntity>()
                        .equalTo("projectId", projectId)
                        .sort("zIndex")

                (if (includeRooms) {
                      elements.findAllAsFlow()
                    } else {
                      elements.equalTo("isRoom", false).findAllAsFlow()
                    })
                    .map { bl -> bl.map { it.toModel() } }
                    .onCompletion { realm.close() }
              }
            })
      }

  /**
   * toModel runs inside use because managed entities become unusable once their Realm is closed.
   */
  override fun findFirst(id: String): BuildingElement? =
      Realm.getDefaultInstance().use { realm ->
        realm.where<BuildingElementEntity>().equalTo(Entity.id, id).findFirst()?.toModel()
      }

  /**
   * All three ids must match, so an element of the right floor but another building part is
   * excluded.
   */
  override fun findForBpAndFloor(
      projectId: String,
      bpId: String,
      floorId: String,
      includeRooms: Boolean,
  ): Flow<List<BuildingElement>> =
      flow {
        emitAll(
            withContext(Dispatchers.Main) {
              Realm.getDefaultInstance().let { realm ->
                val elements =
                    realm
                        .where<BuildingElementEntity>()
                        .equalTo("projectId", projectId)
                        .equalTo("buildingPartId", bpId)
                        .equalTo("floorId", floorId)
                        .sort("zIndex")

                (if (includeRooms) {
                      elements.findAllAsFlow()
                    } else {
                      elements.equalTo("isRoom", false).findAllAsFlow()
                    })
                    .map { bl -> bl.map { it.toModel() } }
                    .onCompletion { realm.close() }
              }
            })
      }

  /**
   * Returns 0 when no issue references the id, including for ids that do not exist.
   */
  override fun issueCount(id: String): Long =
      Realm.getDefaultInstance().use { realm ->
        realm.where<IssueEntity>().equalTo("buildingElementId", id).count()
      }

  override suspend fun findForRoomGroup(
      projectId: String,
      roomGroupId: String,
  ): List<BuildingElement> =
      withContext(Dispatchers.Main) {
        // Models are built before use closes the Realm, so callers never hold managed entities.
        Realm.getDefaultInstance().use { realm ->
          val rooms =
              realm.where<BuildingElementEntity>().equalTo("projectId", projectId).equalTo("groupId", roomGroupId)
          rooms.suspendingFindAll().map { it.toModel() }
        }
      }

  /**
   * Mapping each list to Unit tells collectors only that the project's elements changed, not how.
   */
  override fun changes(projectId: String): Flow<Unit> = findAll(projectId, true).map {}

  override suspend fun create(project: Project, element: BuildingElement) {
    withContext(Dispatchers.Main) {
      Realm.getDefaultInstance().use {
        // Insert and link share one transaction, so either both are stored or neither is.
        it.executeTransactionAwait { realm ->
          val entity =
              realm.copyToRealmOrUpdate(
                  element.toEntity(
                      element.buildingPart(project), element.floor(project)))

          // If no project entity has this id, the element is stored but linked to no project.
          realm
              .where<ProjectEntity>()
              .equalTo(Entity.id, project.id)
              .findFirst()
              ?.buildingElements
              ?.add(entity)
        }
      }
    }
  }

  /**
   * insertOrUpdate only writes the entity, so an element first stored here is not added to its
   * project's list.
   */
  override suspend fun update(project: Project, element: BuildingElement) {
    withContext(Dispatchers.Main) {
      Realm.getDefaultInstance().use {
        it.executeTransactionAwait { realm ->
          realm.insertOrUpdate(
              element.toEntity(element.buildingPart(project), element.floor(project)))
        }
      }
    }
  }

  /**
   * An unknown id makes findFirst return null, so the transaction changes nothing.
   */
  override suspend fun delete(id: String) {
    withContext(Dispatchers.Main) {
      Realm.getDefaultInstance().use {
        it.executeTransactionAwait { realm ->
          realm.where<BuildingElementEntity>().equalTo(Entity.id, id).findFirst()?.deleteFromRealm()
        }
      }
    }
  }
}
