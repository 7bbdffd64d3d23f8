/*
 * Turns each emitted index into a selection of the matching accessible module, unless a shared
 * flag asks to skip it.
 */
package com.brasano.map

import com.brasano.core.model.project.Module
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class AccessibleModulesCollector(
    private val ignoreNext: Ref.BooleanRef,
    private val activity: MapActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val index = value
        // The flag is cleared on the way out, so only one emission is dropped.
        if (ignoreNext.element) {
            ignoreNext.element = false
            return
        }
        with(activity.vm) {
            selectModule(accessibleModules()[index])
        }
    }
}
