/*
 * Wraps an untyped flow of modules as a flow of module and company id pairs, where every collect
 * resubscribes upstream and routes values through SpecialMapCollector with this vm.
 */
package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialMapFlow(
    private val upstream: Flow<@JvmSuppressWildcards Any?>,
    private val vm: DefaultMapContextVm
): Flow<@JvmSuppressWildcards Pair<Module, String?>> {
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards Pair<Module, String?>>) {
        return upstream.collect(
            SpecialMapCollector(
                collector = collector,
                vm = vm
            )
        )
    }
}
