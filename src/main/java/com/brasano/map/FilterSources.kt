/*
 * Groups the filter panel's click event streams by section, so one value can carry every input
 * stream to whatever consumes it.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Company
import kotlinx.coroutines.flow.Flow

data class FilterSources(
    val generic: Generic,
    val buildingElementType: BuildingElementType,
    val issueStatus: IssueStatus,
    val companies: Companies,
) {
    /**
     * Each Flow<Unit> here only signals that a click happened and carries no payload.
     */
    data class Generic(
        val resetClicked: Flow<Unit>,
        val priorityMinorClicked: Flow<Unit>,
        val priorityMajorClicked: Flow<Unit>,
        val infosClicked: Flow<Unit>,
    )

    /**
     * The type stream emits which BuildingElement.Type was picked, unlike the "all" stream.
     */
    data class BuildingElementType(
        val allClicked: Flow<Unit>,
        val typeClicked: Flow<BuildingElement.Type>,
    )

    data class IssueStatus(
        val allClicked: Flow<Unit>,
        val openClicked: Flow<Unit>,
        val rejectedClicked: Flow<Unit>,
        val releasedClicked: Flow<Unit>,
    )

    /**
     * withoutCompanyClicked is separate because a non-null Flow<Company> cannot emit a "no
     * company" choice.
     */
    data class Companies(
        val allClicked: Flow<Unit>,
        val companyClicked: Flow<Company>,
        val withoutCompanyClicked: Flow<Unit>,
    )
}
