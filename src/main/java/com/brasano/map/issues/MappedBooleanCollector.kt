package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

// Ignores the boolean value and forwards a Unit signal downstream.
class MappedBooleanCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Boolean> {
    /**
     * True and false both emit Unit, so downstream cannot tell them apart.
     */
    override suspend fun emit(value: Boolean) = collector.emit(Unit)
}
