/*
 * Turns each coordinate pair from the source into an EnableLocation result and drops the values,
 * so every upstream emission becomes one signal.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EnableLocationFlow(
    private val source: Flow<Pair<Float, Float>>
) : Flow<EditIssueVm.Result.EnableLocation> {
    override suspend fun collect(collector: FlowCollector<EditIssueVm.Result.EnableLocation>) = source
        .collect {
            collector.emit(EditIssueVm.Result.EnableLocation)
        }
}
