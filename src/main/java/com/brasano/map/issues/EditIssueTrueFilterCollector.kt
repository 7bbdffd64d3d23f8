/*
 * Collector wrapper that forwards only true values downstream and drops every false.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

internal class EditIssueTrueFilterCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
