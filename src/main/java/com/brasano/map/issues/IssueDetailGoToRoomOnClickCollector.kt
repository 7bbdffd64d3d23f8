/*
 * On each click, resolves the bound issue's building element within the view model's current
 * project and selects it; without a bound issue nothing happens.
 */
package com.brasano.map.issues

import kotlinx.coroutines.flow.FlowCollector

internal class IssueDetailGoToRoomOnClickCollector(
  private val state: IssueDetailFragment.State,
  private val fragment: IssueDetailFragment
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    state.issue?.let {
      fragment.vm.selectBuildingElement(
        it.buildingElement(fragment.vm.project())
      )
    }
  }
}
