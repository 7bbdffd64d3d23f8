/*
 * Copies the dialogue's location choice into the shared flag.
 */
package com.brasano.map.issues

import kotlin.jvm.internal.Ref

internal fun editIssueVmDialogueWithLocationSelectedResults(
    selected: Boolean,
    locationSelected: Ref.BooleanRef
) {
    locationSelected.element = selected
}
