/*
 * Wraps an entity-list flow as a flow of issue models, routing every emission through
 * ForBpFloorCompanyCollector.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import com.brasano.db.entity.IssueEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ForBpFloorCompanyFlow(
    private val flow: Flow<List<IssueEntity>>,
    private val dao: RealmIssueDao
) : Flow<List<Issue>> {

    override suspend fun collect(collector: FlowCollector<List<Issue>>) {
        // Each call collects the source flow again, with a new adapter around the given collector.
        flow.collect(ForBpFloorCompanyCollector(collector, dao))
    }
}
