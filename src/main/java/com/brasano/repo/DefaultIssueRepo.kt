/*
 * Implements IssueRepo by forwarding each call to IssueDao, with no logic of its own. The query
 * methods hand back the DAO's flows, so callers see later changes. Writes are suspend calls that
 * return whatever the DAO returns.
 */
package com.brasano.repo

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.db.dao.IssueDao
import kotlinx.coroutines.flow.Flow

class DefaultIssueRepo(
    private val issueDao: IssueDao
) : IssueRepo {
    override fun changes(projectId: String) = issueDao.changes(projectId)
    override fun find(projectId: String, issueId: String) = issueDao.find(issueId)
    /**
     * A null issueType or companyId is passed to the DAO as it is; this class adds no default and
     * no filtering of its own.
     */
    override fun findAllForProjectAndCompany(issueType: IssueType?, projectId: String, companyId: String?) =
        issueDao.findAllForProjectAndCompany(issueType, projectId, companyId)
    override fun findAllForBpFloorAndCompany(issueType: IssueType?, projectId: String, bpId: String, floorId: String, companyId: String?) =
        issueDao.findAllForBpAndFloorAndCompany(issueType, projectId, bpId, floorId, companyId)
    override fun findAllForBuildingElementAndCompany(issueType: IssueType?, projectId: String, beId: String, companyId: String?) =
        issueDao.findAllForBuildingElementAndCompany(issueType, projectId, beId, companyId)
    override suspend fun saveComment(id: String, comment: String?) = issueDao.saveComment(id, comment)
    override suspend fun markAsReleased(id: String) = issueDao.markAsReleased(id)
    override suspend fun markAsCompleted(id: String) = issueDao.markAsCompleted(id)
    override suspend fun createIssue(issue: Issue) = issueDao.createIssue(issue)
    override suspend fun updateIssue(issue: Issue) = issueDao.updateIssue(issue)
    override suspend fun deleteIssue(id: String) = issueDao.deleteIssue(id)
}
