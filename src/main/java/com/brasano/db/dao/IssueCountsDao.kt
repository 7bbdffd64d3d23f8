/*
 * Declares one suspending call that builds ProjectIssueCounts for a given Project.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Project

interface IssueCountsDao {

    suspend fun getIssueCounts(project: Project): ProjectIssueCounts

}
