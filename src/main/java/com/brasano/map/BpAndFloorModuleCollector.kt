package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.FlowCollector

/**
 * Pairs each module with the user's company id. Emits a `Pair<Module,
 * String?>`.
 */
internal class BpAndFloorModuleCollector(
    private val downstream: FlowCollector<Pair<Module, String?>>,
    private val vm: DefaultMapContextVm
) : FlowCollector<Module> {
    override suspend fun emit(module: Module) {
        // The company is looked up again for every module emitted. A missing company gives a null
        // id.
        val company = vm.companyDao.findForUser(vm.projectId)
        downstream.emit(module to company?.companyId)
    }
}
