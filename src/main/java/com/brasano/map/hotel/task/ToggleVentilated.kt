/*
 * Inverts ventilated in place; every holder of this ref sees the change.
 */
package com.brasano.map.hotel.task

import kotlin.jvm.internal.Ref

class ToggleVentilated(
    private val ventilated: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        ventilated.element = !ventilated.element
    }

}
