package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each module to a pair with the user's company id. */
internal class BpAndFloorModuleFlow(
    private val upstream: Flow<Module>,
    private val vm: DefaultMapContextVm
) : Flow<Pair<Module, String?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Module, String?>>) {
        // A new collector is created per collect call, so each collection does its own company
        // lookups.
        upstream.collect(BpAndFloorModuleCollector(collector, vm))
    }
}
