/*
 * Turns an untyped flow into a Flow of Module: each collect subscribes upstream anew and maps
 * every value through ModuleMappingCollector.
 */
package com.brasano.map

import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModuleMappingFlow(
    private val upstream: Flow<@JvmSuppressWildcards Any?>
): Flow<Module> {
    override suspend fun collect(collector: FlowCollector<Module>) {
        return upstream.collect(
            ModuleMappingCollector(
                collector = collector
            )
        )
    }
}
