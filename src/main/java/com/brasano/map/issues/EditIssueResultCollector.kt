/*
 * Applies each result from the issue-edit view model to the fragment's views and the shared state.
 * Save and location results toggle single controls. An Issue result rebuilds both spinners, shows
 * a one-time placement hint, stores the issue, companies and categories in state and renders them.
 * An Image result records the file path, and Saved and Cancelled hand control back to MapActivity.
 * After any result, the root view is made visible.
 */
package com.brasano.map.issues

import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.brasano.core.model.project.IssueType
import com.brasano.map.MapActivity
import com.brasano.map.MapContextVm
import com.brasano.map.R
import com.brasano.map.issues.EditIssueFragment.State
import com.brasano.map.issues.EditIssueVm.Result
import com.brasano.util.RecyclerViewBaseAdapter
import com.brasano.util.dismissSnackBarWithId
import com.brasano.util.showDismissableSnackBarWithOkButtonAndId
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.FlowCollector

/**
 * hintNotShown is mutable so the placement hint appears at most once per collector; state is the
 * same object passed to fragment.showIssue.
 */
internal class EditIssueResultCollector(
    private val fragment: EditIssueFragment,
    private val snackId: Int,
    private var hintNotShown: Boolean,
    private val state: State
) : FlowCollector<Result> {
    override suspend fun emit(value: Result) {
        if (value is Result.EnableSave) {
            fragment.view?.findViewById<MaterialButton>(R.id.button_save)!!.isEnabled = true
        } else if (value is Result.DisableSave) {
            fragment.view?.findViewById<MaterialButton>(R.id.button_save)!!.isEnabled = false
        } else if (value is Result.EnableLocation) {
            fragment.view?.findViewById<SwitchCompat>(R.id.switch_withlocation)!!.isChecked = true
            // Turning location on also dismisses the hint snackbar, since both use snackId.
            dismissSnackBarWithId(snackId)
        } else if (value is Result.Issue) {
            // The hint shows only for a locatable issue and only on the first such result; it
            // names the kind via i18n_issue for Defect or i18n_info for Info.
            if (hintNotShown && value.locatable) {
                val hint = fragment.getString(
                    R.string.place_element_hint,
                    fragment.getString(
                        when (value.value.type) {
                            IssueType.Defect -> R.string.i18n_issue
                            IssueType.Info -> R.string.i18n_info
                        }
                    )
                )
                fragment.view?.findViewById<View>(R.id.button_save)!!
                    .showDismissableSnackBarWithOkButtonAndId(snackId, hint)
                hintNotShown = false
            }
            fragment.view?.findViewById<Spinner>(R.id.spinner_inventory)!!.adapter =
                RecyclerViewBaseAdapter(
                    TextItemAdapter(
                        fragment.requireContext(),
                        value.inventoryCategories.map {
                            // The third argument is true when the category is the issue's current
                            // one or is not defective, so a defective category gets true only if
                            // it is already assigned.
                            TextItem(
                                it.backendId,
                                it.name,
                                value.value.inventoryCategoryId == it.id || !it.defective
                            )
                        }
                    )
                )
            val selectedInventoryId = value.value.inventoryCategoryId
            fragment.view?.findViewById<Spinner>(R.id.spinner_inventory)!!.tag = Any()
            fragment.view?.findViewById<Spinner>(R.id.spinner_inventory)!!.setSelection(
                value.inventoryCategories.indexOfFirst { it.id == selectedInventoryId } + 1
            )
            fragment.view?.findViewById<Spinner>(R.id.spinner_responsible)!!.adapter =
                RecyclerViewBaseAdapter(
                    TextItemAdapter(
                        fragment.requireContext(),
                        value.companies.map { TextItem(it.companyId, it.name) },
                        fragment.mapContextVm.mode.value is MapContextVm.Mode.Write.Create
                    )
                )
            val selectedResponsibleId = value.value.assignedCompanyId
            // With no assigned company, no selection is set on the responsible spinner.
            if (selectedResponsibleId != null) {
                fragment.view?.findViewById<Spinner>(R.id.spinner_responsible)!!.tag = Any()
                fragment.view?.findViewById<Spinner>(R.id.spinner_responsible)!!.setSelection(
                    value.companies.indexOfFirst { it.companyId == selectedResponsibleId } + 1
                )
            }
            // The image path is cleared before the new issue is stored, so an Image result must
            // arrive after the Issue result for its path to be kept.
            state.imagePath = null
            state.issue = value.value
            state.companies = value.companies
            state.inventoryCategories = value.inventoryCategories
            fragment.showIssue(state)
        } else if (value is Result.Image) {
            state.imagePath = value.value.file.absolutePath
            fragment.showImage(value.value.file)
        } else if (value is Result.Saved) {
            (fragment.requireActivity() as MapActivity).let {
                // Create mode closes via closeCreate; every other mode closes via closeEdit.
                if (fragment.mapContextVm.mode.value is MapContextVm.Mode.Write.Create) {
                    it.closeCreate()
                } else {
                    it.closeEdit()
                }
            }
        } else if (value is Result.Cancelled) {
            (fragment.requireActivity() as MapActivity).userPerformedChanges = true
            (fragment.requireActivity() as MapActivity).onBackPressed()
        }
        // This runs for every result type, including Saved and Cancelled; the !! makes a missing
        // fragment view throw.
        fragment.view?.findViewById<ConstraintLayout>(R.id.root_view)!!.visibility = View.VISIBLE
    }
}
