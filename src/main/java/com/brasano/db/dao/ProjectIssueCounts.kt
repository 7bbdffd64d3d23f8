/*
 * Top of the issue-count tree returned by IssueCountsDao, with BpIssueCounts per building part
 * keyed by string.
 */
package com.brasano.db.dao

data class ProjectIssueCounts(val projectId: String, val buildingParts: Map<String, BpIssueCounts>)
