/*
 * Maps each upstream ModuleEntity to a Module model and hands it to the wrapped collector.
 */
package com.brasano.map

import com.brasano.core.model.project.Module
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.mapper.toModel
import kotlinx.coroutines.flow.FlowCollector

class ModuleMappingCollector(
    private val collector: FlowCollector<Module>
): FlowCollector<@JvmSuppressWildcards Any?> {
    override suspend fun emit(value: Any?) {
        // Any value that is not a ModuleEntity throws ClassCastException here.
        return collector.emit(
            (value as ModuleEntity).toModel()
        )
    }
}
