package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

class EditIssueVmDialogueMapNotNull3Collector(
    private val thisUnsafeFlow: FlowCollector<Void?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as Number).toInt()
    }
}
