/*
 * Contract for issues, split into queries that return observable flows and suspend writes that
 * change a single issue by id or by object; DefaultIssueRepo implements it.
 */
package com.brasano.repo

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import kotlinx.coroutines.flow.Flow

interface IssueRepo {
    fun changes(projectId: String): Flow<Unit>
    fun find(projectId: String, issueId: String): Flow<Issue?>
    /**
     * The signature allows a null issueType or companyId; how a null changes the query is left to
     * the implementation.
     */
    fun findAllForProjectAndCompany(issueType: IssueType?, projectId: String, companyId: String?): Flow<List<Issue>>
    fun findAllForBpFloorAndCompany(issueType: IssueType?, projectId: String, bpId: String, floorId: String, companyId: String?): Flow<List<Issue>>
    fun findAllForBuildingElementAndCompany(issueType: IssueType?, projectId: String, beId: String, companyId: String?): Flow<List<Issue>>
    suspend fun saveComment(id: String, comment: String?)
    suspend fun markAsReleased(id: String)
    suspend fun markAsCompleted(id: String)
    suspend fun createIssue(issue: Issue)
    suspend fun updateIssue(issue: Issue)
    suspend fun deleteIssue(id: String)
}
