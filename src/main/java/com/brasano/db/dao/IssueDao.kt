/*
 * Declares issue storage as Flow queries over a whole project, one building element, or one
 * building part and floor, each with a variant narrowed by company. It also declares a one-shot
 * lookup, create, update and delete, release and completion marks and comment saving by id. A
 * per-project changes Flow of Unit signals updates.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import kotlinx.coroutines.flow.Flow

interface IssueDao {

    fun find(id: String): Flow<Issue?>

    fun findFirst(id: String): Issue?

    fun findAllForProject(issueType: IssueType? = null, projectId: String): Flow<List<Issue>>

    fun findAllForProjectAndCompany(issueType: IssueType? = null, projectId: String, companyId: String?): Flow<List<Issue>>

    fun findAllForBuildingElement(issueType: IssueType? = null, projectId: String, beId: String): Flow<List<Issue>>

    fun findAllForBuildingElementAndCompany(issueType: IssueType? = null, projectId: String, beId: String, companyId: String?): Flow<List<Issue>>

    fun findAllForBpAndFloor(issueType: IssueType? = null, projectId: String, bpId: String, floorId: String): Flow<List<Issue>>

    /**
     * companyId defaults to null here, unlike findAllForProjectAndCompany.
     */
    fun findAllForBpAndFloorAndCompany(issueType: IssueType? = null, projectId: String, bpId: String, floorId: String, companyId: String? = null): Flow<List<Issue>>

    suspend fun createIssue(issue: Issue)

    suspend fun updateIssue(issue: Issue)

    suspend fun deleteIssue(id: String)

    suspend fun markAsReleased(id: String)

    suspend fun markAsCompleted(id: String)

    suspend fun saveComment(id: String, comment: String?)

    fun changes(projectId: String): Flow<Unit>

}
