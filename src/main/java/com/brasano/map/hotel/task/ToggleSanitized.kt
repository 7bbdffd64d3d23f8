/*
 * Inverts sanitized in place; every holder of this ref sees the change.
 */
package com.brasano.map.hotel.task

import kotlin.jvm.internal.Ref

class ToggleSanitized(
    private val sanitized: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        sanitized.element = !sanitized.element
    }

}
