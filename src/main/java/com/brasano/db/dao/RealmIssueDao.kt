/*
 * Serves issues from the default Realm behind the IssueDao interface. Single lookups open their
 * own Realm instance. Each project-wide, building-part/floor or building-element list query builds
 * a BpFloorCompanyIssueFlow or BuildingElementCompanyIssueFlow and passes this DAO, the project id
 * and any filters to it. Each suspend write forwards to a transaction function of matching name.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import io.realm.Realm
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

internal class RealmIssueDao : IssueDao {

    /**
     * The Realm is opened on the Main dispatcher and stays open while the flow is collected;
     * onCompletion closes it when collection ends or fails. The field path
     * "buildingElement.projectId" matches issues through their linked building element, so issues
     * with no building element never match. map { } drops the results, so each emission only
     * signals a change.
     */
    override fun changes(projectId: String): Flow<Unit> = flow {
        emitAll(
            withContext(Dispatchers.Main) {
                Realm.getDefaultInstance().let { realm ->
                    realm.where(IssueEntity::class.java)
                        .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::projectId.name, projectId)
                        .findAllAsFlow()
                        .onCompletion { realm.close() }
                }
            }.map { }
        )
    }

    override fun find(id: String): Flow<Issue?> = findIssueFlow(id)

    /**
     * Blocking, not a Flow. The entity is mapped to a model inside use, before the Realm closes.
     * Returns null when no issue has this id.
     */
    override fun findFirst(id: String): Issue? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(IssueEntity::class.java)
                .equalTo(Entity.id, id)
                .findFirst()?.toModel()
        }
    }

    /**
     * Passing null for bpId, floorId and companyId leaves those filters unset; the overloads below
     * fill in only the arguments they take.
     */
    override fun findAllForProject(issueType: IssueType?, projectId: String): Flow<List<Issue>> =
        BpFloorCompanyIssueFlow(this, projectId, issueType, null, null, null).issues()

    override fun findAllForProjectAndCompany(
        issueType: IssueType?,
        projectId: String,
        companyId: String?
    ): Flow<List<Issue>> =
        BpFloorCompanyIssueFlow(this, projectId, issueType, null, null, companyId).issues()

    override fun findAllForBpAndFloor(
        issueType: IssueType?,
        projectId: String,
        bpId: String,
        floorId: String
    ): Flow<List<Issue>> =
        BpFloorCompanyIssueFlow(this, projectId, issueType, bpId, floorId, null).issues()

    override fun findAllForBpAndFloorAndCompany(
        issueType: IssueType?,
        projectId: String,
        bpId: String,
        floorId: String,
        companyId: String?
    ): Flow<List<Issue>> =
        BpFloorCompanyIssueFlow(this, projectId, issueType, bpId, floorId, companyId).issues()

    /**
     * Most important state first, then the highest severity, defects before infos, and the newest
     * first.
     */
    fun sortIssues(issues: List<Issue>): List<Issue> =
        issues.sortedWith(
            CreationDateDescendingComparator(IssueTypeComparator(SeverityDescendingComparator(ImportanceDescendingComparator())))
        )

    /**
     * Same pattern for a single building element, with companyId null unless the company overload
     * below supplies it.
     */
    override fun findAllForBuildingElement(issueType: IssueType?, projectId: String, beId: String): Flow<List<Issue>> =
        BuildingElementCompanyIssueFlow(this, projectId, beId, issueType, null).issues()

    override fun findAllForBuildingElementAndCompany(
        issueType: IssueType?,
        projectId: String,
        beId: String,
        companyId: String?
    ): Flow<List<Issue>> =
        BuildingElementCompanyIssueFlow(this, projectId, beId, issueType, companyId).issues()

    /**
     * Each write returns whatever its transaction function returns, unchanged.
     */
    override suspend fun markAsReleased(id: String) = markAsReleasedTransaction(id)

    override suspend fun markAsCompleted(id: String) = markAsCompletedTransaction(id)

    override suspend fun saveComment(id: String, comment: String?) = saveCommentTransaction(id, comment)

    override suspend fun createIssue(issue: Issue) = createIssueTransaction(issue)

    override suspend fun updateIssue(issue: Issue) = updateIssueRealmTransaction(issue)

    override suspend fun deleteIssue(id: String) = deleteIssueTransaction(id)
}
