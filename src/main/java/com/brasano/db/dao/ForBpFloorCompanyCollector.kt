/*
 * Adapts a downstream collector of issue models: each emitted entity list is mapped to models,
 * sorted by the DAO, then forwarded.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import kotlinx.coroutines.flow.FlowCollector

internal class ForBpFloorCompanyCollector(
    private val collector: FlowCollector<List<Issue>>,
    private val dao: RealmIssueDao
) : FlowCollector<List<IssueEntity>> {

    override suspend fun emit(value: List<IssueEntity>) {
        val issues = value.map(IssueEntity::toModel)
        // Each list goes downstream only after mapping and sorting have finished.
        collector.emit(dao.sortIssues(issues))
    }
}
