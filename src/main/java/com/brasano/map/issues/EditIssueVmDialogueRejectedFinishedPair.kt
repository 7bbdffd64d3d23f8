/*
 * Bundles the rejected and finished dialogue flags into one pair, rejected first.
 */
package com.brasano.map.issues

internal fun editIssueVmDialogueRejectedFinishedPair(
    rejected: Boolean,
    finished: Boolean
): Pair<Boolean, Boolean> = Pair(rejected, finished)
