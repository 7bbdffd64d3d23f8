/*
 * Asks the view model to delete the bound issue, then leaves the detail screen through the
 * activity's back handling; clicks without an issue do nothing.
 */
package com.brasano.map.issues

import com.brasano.map.MapActivity
import kotlinx.coroutines.flow.FlowCollector

internal class IssueDetailDeleteOnClickCollector(
  private val state: IssueDetailFragment.State,
  private val fragment: IssueDetailFragment
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    state.issue?.let {
      fragment.vm.delete(it.id)
      (fragment.requireActivity() as MapActivity).onBackPressed()
    }
  }
}
