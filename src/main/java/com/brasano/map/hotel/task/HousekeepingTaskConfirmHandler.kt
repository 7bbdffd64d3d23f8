/*
 * Applies confirm intents to three shared boolean refs: each toggle flips its ref in place, and
 * Save passes the current sanitized and ventilated values to the view model.
 */
package com.brasano.map.hotel.task

import kotlin.jvm.internal.Ref

private fun toggle(op: () -> Unit) {
    op()
}

private fun Ref.BooleanRef.toggleSanitizedAction(): () -> Unit = {
    element = !element
}

private fun Ref.BooleanRef.toggleVentilatedAction(): () -> Unit = {
    element = !element
}

private fun Ref.BooleanRef.toggleAllCheckedAction(): () -> Unit = {
    element = !element
}

internal suspend fun handleConfirm(
    vm: HousekeepingTaskVm,
    confirm: HousekeepingTaskIntent.Confirm,
    sanitized: Ref.BooleanRef,
    ventilated: Ref.BooleanRef,
    allChecked: Ref.BooleanRef,
) {
    // Cancel and any unmatched intent leave all three flags as they are.
    when (confirm) {
        HousekeepingTaskIntent.Confirm.Cancel -> Unit
        HousekeepingTaskIntent.Confirm.ToggleSanitized -> toggle(sanitized.toggleSanitizedAction())
        HousekeepingTaskIntent.Confirm.ToggleVentilated -> toggle(ventilated.toggleVentilatedAction())
        HousekeepingTaskIntent.Confirm.ToggleAllChecked -> toggle(allChecked.toggleAllCheckedAction())
        // Only sanitized and ventilated reach save; allChecked is not passed.
        HousekeepingTaskIntent.Confirm.Save -> vm.save(sanitized.element, ventilated.element)
        else -> Unit
    }
}
