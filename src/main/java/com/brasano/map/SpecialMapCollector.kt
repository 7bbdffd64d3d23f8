/*
 * Pairs each upstream value, cast to Module, with the id of the company found for the project,
 * running one companyDao lookup per value.
 */
package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.FlowCollector

class SpecialMapCollector(
    private val collector: FlowCollector<Pair<Module, String?>>,
    private val vm: DefaultMapContextVm
): FlowCollector<@JvmSuppressWildcards Any?> {
    override suspend fun emit(value: Any?) {
        val module = value as Module
        val company = vm.companyDao.findForUser(
            projectId = vm.projectId
        )
        // A missing company yields a null id.
        return collector.emit(
            module to company?.companyId
        )
    }
}
