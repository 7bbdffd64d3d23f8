/*
 * Passes on only true values; a false value is dropped and emit just returns Unit.
 */
package com.brasano.map.hotel.task

import kotlinx.coroutines.flow.FlowCollector

internal class ChecklistFilterCollector(private val collector: FlowCollector<Boolean>): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = value.takeIf { it }?.let {
        collector.emit(value)
    } ?: Unit
}
