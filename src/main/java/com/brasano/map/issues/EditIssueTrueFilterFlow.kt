/*
 * Flow that passes on only the true values of its upstream Boolean flow, via
 * EditIssueTrueFilterCollector.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EditIssueTrueFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(EditIssueTrueFilterCollector(collector))
    }
}
