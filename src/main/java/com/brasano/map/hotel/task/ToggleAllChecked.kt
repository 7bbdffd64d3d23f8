/*
 * Inverts allChecked in place; every holder of this ref sees the change.
 */
package com.brasano.map.hotel.task

import kotlin.jvm.internal.Ref

class ToggleAllChecked(
    private val allChecked: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        allChecked.element = !allChecked.element
    }

}
