package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IssuesForElementMapFlow(
    private val upstream: Flow<@JvmSuppressWildcards Any?>,
    private val vm: DefaultMapContextVm
): Flow<@JvmSuppressWildcards Pair<Module, String?>> {
    /**
     * Each collect subscribes to upstream again and routes every value through
     * IssuesForElementMapCollector with this vm.
     */
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards Pair<Module, String?>>) {
        return upstream.collect(
            IssuesForElementMapCollector(
                collector = collector,
                vm = vm
            )
        )
    }
}
