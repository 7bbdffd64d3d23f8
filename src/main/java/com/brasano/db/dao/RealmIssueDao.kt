package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Marker
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CommentEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.InventoryCategoryEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import io.realm.Realm
import io.realm.kotlin.where
import java.util.Date
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import timber.log.Timber

internal class RealmIssueDao : IssueDao {

    /**
     * Emits Unit on every change to this project's issues. The map drops the results, so
     * collectors get only a signal and must query again for data.
     */
    override fun changes(projectId: String): Flow<Unit> = flow {
        emitAll(
            withContext(Dispatchers.Main) {
                // Realm Java instances are confined to one thread, and live results need a Looper
                // to deliver change notifications. That is why the query runs on Main.
                Realm.getDefaultInstance().use { realm ->
                    realm.where(IssueEntity::class.java)
                        .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::projectId.name, projectId)
                        .findAllAsFlow()
                }
            }.map { }
        )
    }

    override fun find(id: String): Flow<Issue?> =
        flow {
            // Emits once and then completes, so later edits to the issue are not pushed to
            // collectors.
            emit(withContext(Dispatchers.Main) {
                // toModel runs inside use because the managed object can't be read once the
                // instance is closed.
                Realm.getDefaultInstance().use { realm ->
                    realm.where(IssueEntity::class.java)
                        .equalTo(Entity.id, id)
                        .findFirst()?.toModel()
                }
            })
        }

    /**
     * Runs on the caller's thread, with no dispatcher switch, and returns a detached model.
     */
    override fun findFirst(id: String): Issue? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(IssueEntity::class.java)
                .equalTo(Entity.id, id)
                .findFirst()?.toModel()
        }
    }

    override fun findAllForProject(issueType: IssueType?, projectId: String): Flow<List<Issue>> =
        forBpFloorCompany(issueType, projectId = projectId)

    override fun findAllForProjectAndCompany(
        issueType: IssueType?,
        projectId: String,
        companyId: String?
    ): Flow<List<Issue>> {
        return forBpFloorCompany(issueType, projectId = projectId, companyId = companyId)
    }

    override fun findAllForBpAndFloor(
        issueType: IssueType?,
        projectId: String,
        bpId: String,
        floorId: String
    ): Flow<List<Issue>> =
        forBpFloorCompany(
            issueType,
            projectId = projectId,
            buildingPartId = bpId,
            floorId = floorId
        )

    override fun findAllForBpAndFloorAndCompany(
        issueType: IssueType?,
        projectId: String,
        bpId: String,
        floorId: String,
        companyId: String?
    ): Flow<List<Issue>> {
        return forBpFloorCompany(
            issueType,
            projectId = projectId,
            buildingPartId = bpId,
            floorId = floorId,
            companyId = companyId
        )
    }

    /**
     * Each null argument drops its filter. For example, only projectId and floorId narrow the set
     * to that floor across all building parts.
     */
    private fun forBpFloorCompany(
        issueType: IssueType?,
        projectId: String,
        buildingPartId: String? = null,
        floorId: String? = null,
        companyId: String? = null
    ): Flow<List<Issue>> = flow {
        emit(
            withContext(Dispatchers.Main) {
                Realm.getDefaultInstance().use { realm ->
                    realm.where(IssueEntity::class.java)
                        .equalTo(
                            IssueEntity::buildingElement.name + "." + BuildingElementEntity::projectId.name,
                            projectId
                        )
                        .apply {
                            // apply keeps the receiver, so the query chain goes on whether or not
                            // the filter is added.
                            if (buildingPartId != null) {
                                equalTo(
                                    IssueEntity::buildingElement.name + "." + BuildingElementEntity::buildingPartId.name,
                                    buildingPartId
                                )
                            }
                        }
                        .apply {
                            if (floorId != null) {
                                equalTo(
                                    IssueEntity::buildingElement.name + "." + BuildingElementEntity::floorId.name,
                                    floorId
                                )
                            }
                        }
                        .apply {
                            if (companyId != null) {
                                // The group keeps the OR from binding to the AND conditions around
                                // it. An issue matches if the company is assigned to it or is the
                                // building element's contractor.
                                beginGroup()
                                    .equalTo(
                                        IssueEntity::assignedCompany.name + "." + CompanyEntity::companyId.name,
                                        companyId
                                    )
                                    .or()
                                    .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::contractor.name + "." + CompanyEntity::companyId.name, companyId)
                                    .endGroup()
                            }
                        }
                        .equalTo(Issue::issueType.name, issueType?.name)
                        .equalTo(Issue::archived.name, false)
                        .findAll()
                        .map { it.toModel() }
                        .sortIssues()
                }
            }
        )
    }

    /**
     * Issues with an APPROVAL marker come first, and null markers count as no approval. Next comes
     * the earliest deadline; a missing deadline is 0L, so it sorts before any dated one. Then the
     * most story points, with null as 0.0, and then the newest createdAt.
     */
    fun List<Issue>.sortIssues(): List<Issue> {
        return sortedWith(
            compareByDescending<Issue> { it.markers?.contains(Marker.APPROVAL) ?: false }
                .thenBy { it.deadline?.time ?: 0L }
                .thenByDescending { it.storyPoints ?: 0.0 }
                .thenByDescending { it.createdAt }
        )
    }

    override fun findAllForBuildingElement(issueType: IssueType?, projectId: String, beId: String): Flow<List<Issue>> {
        return forBuildingElementAndCompany(
            issueType = issueType,
            projectId = projectId,
            beId = beId
        )
    }

    override fun findAllForBuildingElementAndCompany(
        issueType: IssueType?,
        projectId: String,
        beId: String,
        companyId: String?
    ): Flow<List<Issue>> {
        return forBuildingElementAndCompany(
            issueType = issueType,
            projectId = projectId,
            beId = beId,
            companyId = companyId
        )
    }

    private fun forBuildingElementAndCompany(
        issueType: IssueType?,
        projectId: String,
        beId: String,
        companyId: String? = null
    ): Flow<List<Issue>> = flow {
        emit(
            withContext(Dispatchers.Main) {
                Realm.getDefaultInstance().use { realm ->
                    realm.where(IssueEntity::class.java)
                        .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::projectId.name, projectId)
                        .equalTo(IssueEntity::buildingElement.name + "." + Entity.id, beId)
                        .apply {
                            if (companyId != null) {
                                beginGroup()
                                    .equalTo(
                                        IssueEntity::assignedCompany.name + "." + CompanyEntity::companyId.name,
                                        companyId
                                    )
                                    .or()
                                    .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::contractor.name + "." + CompanyEntity::companyId.name, companyId)
                                    .endGroup()
                            }
                        }
                        .equalTo(Issue::issueType.name, issueType?.name)
                        .equalTo(Issue::archived.name, false)
                        .findAll()
                        .map { it.toModel() }
                        .sortIssues()
                }
            }
        )
    }

    override suspend fun markAsReleased(id: String) {
        Timber.v("IssueDao.markAsReleased($id)")

        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                val issue = realm.where<IssueEntity>()
                    .equalTo(Entity.id, id)
                    .findFirst()
                // A missing id throws IllegalArgumentException instead of doing nothing.
                requireNotNull(issue)

                realm.executeTransaction {
                    // The array is copied into a list and replaced as a whole. The append is
                    // unchecked, so a second call stores RELEASE twice.
                    val markers = issue.markers.toList()
                    issue.markers = markers.toMutableList().apply { add(Marker.RELEASE) }.toTypedArray()
                    issue.updatedAt = Date()
                    issue.syncState = SyncState.Updated
                }
            }
        }
    }

    override suspend fun markAsCompleted(id: String) {
        Timber.v("IssueDao.markAsCompleted($id)")

        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                val issue = realm.where<IssueEntity>()
                    .equalTo(Entity.id, id)
                    .findFirst()
                requireNotNull(issue)

                realm.executeTransaction {
                    // Same as markAsReleased: COMPLETED is appended unchecked, and the issue is
                    // flagged for sync as Updated.
                    val markers = issue.markers.toList()
                    issue.markers = markers.toMutableList().apply { add(Marker.COMPLETED) }.toTypedArray()
                    issue.updatedAt = Date()
                    issue.syncState = SyncState.Updated
                }
            }
        }
    }

    override suspend fun saveComment(id: String, comment: String) = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            val issue = realm
                .where<IssueEntity>()
                .equalTo(Entity.id, id)
                .findFirst()
            // A missing id throws IllegalArgumentException.
            requireNotNull(issue)

            // Only the new comment is flagged Created. The issue's own syncState and updatedAt
            // stay as they are.
            realm.executeTransaction {
                val commentEntity = CommentEntity().apply {
                    body = comment
                    createdById = 1
                    createdAt = Date()
                }.also {
                    it.syncState = SyncState.Created
                }
                issue.comments.apply {
                    add(commentEntity)
                }
            }
        }
    }

    override suspend fun createIssue(issue: Issue) = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // If the building element is missing, the transaction ends and nothing is written,
                // with no error.
                val bplocementEntity = realm.where<BuildingElementEntity>()
                    .equalTo(Entity.id, issue.buildingElementId)
                    .findFirst()
                    ?: return@executeTransaction

                // Companies are matched within the building element's project, so the same
                // companyId in another project is never linked. CompanyEntity must have a field
                // named like BuildingElementEntity.projectId. A null id or no match leaves the
                // issue with no company.
                val companyEntity = issue.assignedCompanyId
                    ?.let {
                        realm.where<CompanyEntity>()
                            .equalTo(BuildingElementEntity::projectId.name, bplocementEntity.projectId)
                            .equalTo(CompanyEntity::companyId.name, it)
                    }
                    ?.findFirst()

                // A null id or unknown category gives a null category.
                val ictype = issue.inventoryCategoryId
                    ?.let {
                        realm.where<InventoryCategoryEntity>()
                            .equalTo(Entity.id, it)
                    }
                    ?.findFirst()

                val issueEntity = issue.toEntity(bplocementEntity, companyEntity, ictype)
                issueEntity.syncState = SyncState.Created
                // insertOrUpdate replaces any stored issue with the same primary key.
                realm.insertOrUpdate(issueEntity)
            }
        }
    }

    override suspend fun updateIssue(issue: Issue) = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // As in createIssue, a missing building element makes this a silent no-op.
                val bplocementEntity = realm.where<BuildingElementEntity>()
                    .equalTo(Entity.id, issue.buildingElementId)
                    .findFirst()
                    ?: return@executeTransaction

                val companyEntity = issue.assignedCompanyId
                    ?.let {
                        realm.where<CompanyEntity>()
                            .equalTo(BuildingElementEntity::projectId.name, bplocementEntity.projectId)
                            .equalTo(CompanyEntity::companyId.name, it)
                    }
                    ?.findFirst()

                val ictype = issue.inventoryCategoryId
                    ?.let {
                        realm.where<InventoryCategoryEntity>()
                            .equalTo(Entity.id, it)
                    }
                    ?.findFirst()

                val issueEntity = issue.toEntity(bplocementEntity, companyEntity, ictype)
                // The entity is rebuilt from the model, so fields the model does not carry are
                // overwritten by insertOrUpdate. Sync flags and updatedAt are reset each time.
                issueEntity.synced = false
                issueEntity.syncState = SyncState.Updated
                issueEntity.updatedAt = Date()
                realm.insertOrUpdate(issueEntity)
            }
        }
    }

    override suspend fun deleteIssue(id: String) = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // An unknown id is a no-op.
                val issueEntity = realm.where<IssueEntity>()
                    .equalTo(Entity.id, id)
                    .findFirst()
                    ?: return@executeTransaction

                // The row is not removed; it stays with syncState Deleted. The list queries above
                // filter on archived only.
                issueEntity.synced = false
                issueEntity.syncState = SyncState.Deleted
                issueEntity.updatedAt = Date()
            }
        }
    }
}
