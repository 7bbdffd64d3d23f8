/*
 * Marks the bound issue as done, either directly or after a yes/no dialog whose message depends on
 * the issue type.
 */
package com.brasano.map.issues

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.IssueType
import com.brasano.map.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class IssueDetailMarkAsDoneCollector(
  private val state: IssueDetailFragment.State,
  private val fragment: IssueDetailFragment
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    state.issue?.let {
      // Confirmation is needed in the Hotel flavor or for any Info issue, so only a Defect outside
      // Hotel is marked without asking.
      val isHotel = fragment.config.flavor == AppFlavor.Hotel || it.type == IssueType.Info
      if (!isHotel) {
        fragment.markAsDone(it)
      } else {
        val msgRes = when (it.type) {
          IssueType.Info -> R.string.confirm_mark_info_as_done
          IssueType.Defect -> R.string.confirm_mark_issue_as_done
        }
        AlertDialog.Builder(fragment.requireContext())
          .setMessage(msgRes)
          .setPositiveButton(R.string.i18n_yes) { _, _ ->
            fragment.lifecycleScope.launch {
              fragment.markAsDone(it)
            }
          }
          .setNegativeButton(R.string.i18n_no) { _, _ -> }
          .show()
      }
    }
  }
}
