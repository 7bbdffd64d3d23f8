/*
 * Filters a fixed issue list against each incoming data filter and forwards the result, resolving
 * each issue's building element through the project so element type exclusions also remove issues.
 */
package com.brasano.map

import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Project
import kotlinx.coroutines.flow.FlowCollector

internal class IssueFilterCollector(
    private val collector: FlowCollector<List<Issue>>,
    private val issues: List<Issue>,
    private val project: Project,
) : FlowCollector<DataFilter> {
    override suspend fun emit(value: DataFilter) {
        val filtered = when (value) {
            is DataFilter.Noop -> issues

            is DataFilter.Excluding -> {
                // An issue stays if its element type and company are not excluded and,
                // for defects, neither priority nor state is excluded; infos stay unless excluded as a whole.
                issues.filter {
                    // The element is resolved again for every issue on every filter emission.
                    val element = it.buildingElement(project)
                    // Example: an Info issue on a non-excluded element type and company survives
                    // even if its priority is excluded, since priority and state count only for
                    // defects; any issue type other than Defect or Info is dropped.
                    !value.excludeTypes.contains(element.type) &&
                            !value.excludedCompanyIds.contains(it.assignedCompanyId) &&
                            (
                                    (
                                            it.type == IssueType.Defect &&
                                                    !value.excludedPriorities.contains(it.priority) &&
                                                    !value.excludeStates.contains(it.state)
                                            ) ||
                                            (it.type == IssueType.Info && !value.excludeInfos)
                                    )
                }
            }
        }

        collector.emit(filtered)
    }
}
