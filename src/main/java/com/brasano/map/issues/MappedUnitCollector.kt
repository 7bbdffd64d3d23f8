package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

// Ignores the value and forwards a Unit signal downstream.
class MappedUnitCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(Unit)
}
