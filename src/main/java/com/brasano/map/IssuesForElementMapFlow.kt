package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IssuesForElementMapFlow(
    private val upstream: Flow<Module>,
    private val vm: DefaultMapContextVm
): Flow<@JvmSuppressWildcards Pair<Module, String?>> {
    /**
     * Each collect subscribes to upstream again and routes every value through
     * ElementModuleCollector with this vm.
     */
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards Pair<Module, String?>>) {
        return upstream.collect(
            ElementModuleCollector(
                downstream = collector,
                vm = vm
            )
        )
    }
}
