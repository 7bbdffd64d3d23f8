/*
 * Presents a fixed issue list as a flow emitting one filtered list per filter value, carrying the
 * project so each issue's element can be resolved.
 */
package com.brasano.map

import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IssueFilterFlow(
    private val filters: Flow<DataFilter>,
    private val issues: List<Issue>,
    private val project: Project,
) : Flow<List<Issue>> {
    override suspend fun collect(collector: FlowCollector<List<Issue>>) {
        filters.collect(IssueFilterCollector(collector, issues, project))
    }
}
