package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialogueMapNotNull6Collector(
    private val thisUnsafeFlow: FlowCollector<Void?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any Pair passes whatever its element types, since generics are erased. Null also passes.
        value as Pair<*, *>?
    }
}
