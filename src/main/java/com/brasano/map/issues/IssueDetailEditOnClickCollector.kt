/*
 * Switches the host activity to its edit screen on each edit click; the cast fails unless the host
 * is a MapActivity.
 */
package com.brasano.map.issues

import com.brasano.map.MapActivity
import kotlinx.coroutines.flow.FlowCollector

class IssueDetailEditOnClickCollector(
  private val fragment: IssueDetailFragment
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    (fragment.requireActivity() as MapActivity).goToEdit()
  }
}
