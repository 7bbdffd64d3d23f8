/*
 * Wraps an untyped upstream flow. Each collect runs the upstream through a pair collector built
 * around the given collector.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialoguePairMapNotNull(
    private val upstream: Flow<*>,
) : Flow<Void?> {
    override suspend fun collect(collector: FlowCollector<Void?>) {
        upstream.collect(EditIssueVmDialoguePairMapNotNullCollector(collector))
    }
}
