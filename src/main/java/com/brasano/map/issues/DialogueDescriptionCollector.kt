/*
 * Reacts to each edited text value by updating the issue held in the ref, then emitting one
 * save-enabled or save-disabled Result.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.map.MapContextVm
import com.brasano.map.issues.EditIssueVm.Result.DisableSave
import com.brasano.map.issues.EditIssueVm.Result.EnableSave
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DialogueDescriptionCollector(
    private val collector: FlowCollector<EditIssueVm.Result>,
    private val currentIssue: Ref.ObjectRef<Issue?>,
    private val vm: EditIssueVm
) : FlowCollector<CharSequence> {
    override suspend fun emit(it: CharSequence) {
        val name = it.toString()
        // When the ref holds null, the safe call keeps it null, so no issue is created here.
        currentIssue.element = currentIssue.element?.copy(description = it.toString())
        // A new issue cannot be saved with a blank name
        collector.emit(when {
            // Example: text of two spaces in Create mode yields DisableSave, while the same text
            // in any other mode yields EnableSave.
            vm.mapContextVm.mode.value is MapContextVm.Mode.Write.Create && name.isBlank() -> DisableSave
            else -> EnableSave
        })
    }
}
