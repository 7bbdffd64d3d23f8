package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lambda: pair each module with the user's company id. Emits a `Pair<Module,
 * String?>`.
 */
internal class BpAndFloorModuleCollector(
    private val downstream: FlowCollector<Pair<Module, String?>>,
    private val vm: DefaultMapContextVm
) : FlowCollector<Module> {
    override suspend fun emit(m: Module) {
        // The company is looked up again for every module emitted. A missing company gives a null
        // id.
        val company = vm.companyDao.findForUser(vm.projectId)
        downstream.emit(m to company?.companyId)
    }
}
