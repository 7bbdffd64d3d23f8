/*
 * Passes coordinate pairs on only while the shared current issue is set and the view model deems
 * it locatable; all other pairs are dropped.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocatablePairFlow(
    private val source: Flow<Pair<Float, Float>>,
    private val currentIssue: Ref.ObjectRef<Issue?>,
    private val vm: EditIssueVm
) : Flow<Pair<Float, Float>> by source {
    override suspend fun collect(collector: FlowCollector<Pair<Float, Float>>) = source
        .collect {
            // The issue is read from the shared Ref on each emission, so a change made elsewhere
            // applies from the next pair on.
            val issue = currentIssue.element
            if (issue != null && vm.isLocatable(issue)) {
                collector.emit(it)
            }
        }
}
