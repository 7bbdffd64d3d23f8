package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialogueMapNotNull5(
    private val thisUnsafeTransform: Flow<*>,
) : Flow<Void?> {
    /**
     * Every collect wraps the downstream collector in a new collector instance.
     */
    override suspend fun collect(collector: FlowCollector<Void?>) {
        this.thisUnsafeTransform.collect(EditIssueVmDialogueMapNotNull5Collector(collector))
    }
}
