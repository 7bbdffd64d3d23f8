/*
 * On each Unit signal, emits the issue held by the ref at that moment, including null when none is
 * set.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DialogueSaveIssueCollector(
    private val collector: FlowCollector<Issue?>,
    private val currentIssue: Ref.ObjectRef<Issue?>
) : FlowCollector<Unit> {
    override suspend fun emit(it: Unit) {
        return collector.emit(currentIssue.element)
    }
}
