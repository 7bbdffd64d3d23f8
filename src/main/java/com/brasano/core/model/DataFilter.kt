/*
 * Describes either no filtering or a set of excluded issue priorities, states, element types and
 * company ids, each reporting how many filters are active.
 */
package com.brasano.core.model

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState

sealed class DataFilter {

    abstract val activeFilterCount: Int

    object Noop : DataFilter() {
        override val activeFilterCount = 0
    }

    data class Excluding(
        val excludedPriorities: Set<IssuePriority> = emptySet(),
        val excludeStates: Set<IssueState> = emptySet(),
        val excludeInfos: Boolean = false,
        val excludeTypes: Set<BuildingElement.Type>,
        val excludedCompanyIds: Set<String?> = emptySet()
    ) : DataFilter() {

        /**
         * Counts every excluded value plus one for excluding infos: two priorities, infos on and
         * one type give 4, and a null company id counts as one.
         */
        override val activeFilterCount: Int = excludedPriorities.size +
                excludeStates.size +
                (if (excludeInfos) 1 else 0) +
                excludeTypes.size +
                excludedCompanyIds.size
    }
}
