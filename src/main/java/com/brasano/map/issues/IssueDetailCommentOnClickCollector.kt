/*
 * Opens the comment dialog in the given scope each time a comment click is emitted.
 */
package com.brasano.map.issues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class IssueDetailCommentOnClickCollector(
  private val state: IssueDetailFragment.State,
  private val fragment: IssueDetailFragment,
  private val scope: CoroutineScope,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    // Clicks that arrive before any issue is bound are ignored.
    fragment.showCommentDialog(scope, state.issue ?: return)
  }
}
