/*
 * Assigns the company chosen at a dialogue index to the current issue, or clears the assignment.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Company
import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref

internal fun editIssueVmDialogueResponsibleSelectionResults(
    index: Int,
    currentCompanies: Ref.ObjectRef<List<Company>>,
    currentIssue: Ref.ObjectRef<Issue?>
) {
    // Index 0 means no company; the companies follow from index 1 on.
    val company = if (index == 0) null else currentCompanies.element.getOrNull(index - 1)
    // An out-of-range index also gives null and clears the assignment, e.g. index 5 with three
    // companies looks up position 4.
    currentIssue.element = currentIssue.element?.copy(assignedCompanyId = company?.companyId)
}
