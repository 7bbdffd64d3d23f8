/*
 * Routes view-model results to the fragment and keeps the shared state in step, so the click
 * collectors see the current issue and image path.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

internal class IssueDetailBindVmCollector(
  private val state: IssueDetailFragment.State,
  private val fragment: IssueDetailFragment
): FlowCollector<IssueDetailVm.Result> {
  override suspend fun emit(value: IssueDetailVm.Result) {
    when (value) {
      is IssueDetailVm.Result.Image -> {
        state.imagePath = value.value.file.absolutePath
        fragment.showImage(value)
      }
      is IssueDetailVm.Result.Issue -> {
        // A newly bound issue drops any image path left from earlier.
        state.imagePath = null
        state.issue = value.value
        fragment.showIssue(value.value)
      }
    }
  }
}
