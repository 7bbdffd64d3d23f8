/*
 * Replaces the held issue with a copy whose priority is Minor. If no issue is held, the reference
 * stays null.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import kotlin.jvm.internal.Ref

internal class EditIssueVmDialogueMinorPrioritySelectedResults(
    private val currentIssue: Ref.ObjectRef<Issue?>
) {
    operator fun invoke() {
        currentIssue.element = currentIssue.element?.copy(priority = IssuePriority.Minor)
    }
}
