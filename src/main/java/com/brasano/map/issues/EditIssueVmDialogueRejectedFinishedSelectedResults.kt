/*
 * Sets the current issue's state from the rejected and finished flags, and falls back to the
 * initial issue's state when they don't pick exactly one.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueState
import kotlin.jvm.internal.Ref

internal fun editIssueVmDialogueRejectedFinishedSelectedResults(
    pair: Pair<Boolean, Boolean>,
    currentIssue: Ref.ObjectRef<Issue?>,
    initialIssue: Ref.ObjectRef<Issue?>
) {
    val (rejected, finished) = pair
    // If the current issue is null, the state expression is never evaluated and the issue stays
    // null.
    currentIssue.element = currentIssue.element?.copy(
        state =
            if (rejected && !finished) {
                IssueState.Rejected
            } else if (finished && !rejected) {
                IssueState.Completed
            } else {
                // Reached when both flags or neither are set; initialIssue must hold an issue
                // here, or this throws.
                initialIssue.element!!.state
            }
    )
}
