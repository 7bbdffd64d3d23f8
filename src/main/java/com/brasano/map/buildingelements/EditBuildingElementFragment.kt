/*
 * Lets the user edit a building element's description and type. A coroutine feeds description text
 * changes, spinner selections, back clicks and save clicks into the view model's dialogue flow,
 * then handles each result it emits. The results enable or disable the save button and fill the
 * spinner and labels through a State holder that keeps the current element and its parent. Once
 * the element is saved or cancelled, the results close the screen through MapActivity. A placement
 * hint snack bar appears at most once, and it is dismissed when saving becomes possible or the
 * flow ends.
 */
package com.brasano.map.buildingelements

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.map.HasMapContextVm
import com.brasano.map.MapActivity
import com.brasano.map.MapContextVm
import com.brasano.map.R
import com.brasano.qualitytool.toImageResource
import com.brasano.qualitytool.toStringResource
import com.brasano.util.RecyclerViewBaseAdapter
import com.brasano.util.dismissSnackBarWithId
import com.brasano.util.showDismissableSnackBarWithOkButtonAndId
import com.brasano.util.flow.itemSelectionsIgnoringTagged
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import ru.ldralighieri.corbind.view.clicks
import ru.ldralighieri.corbind.widget.textChanges

class EditBuildingElementFragment : Fragment(R.layout.fragment_edit_building_element) {

    /**
     * Holds the most recently received element and its parent so that show() can render them; both
     * stay null until the first BuildingElement result arrives.
     */
    data class State(
        var buildingElement: BuildingElement? = null,
        var parent: BuildingElement? = null,
    )

    /**
     * The view model receives the activity's MapContextVm as a parameter, so the hosting activity
     * must implement HasMapContextVm.
     */
    private val vm: EditBuildingElementVm by viewModel {
        parametersOf(mapContextVm)
    }

    /**
     * Looked up on every access; requireActivity() throws if the fragment is not attached.
     */
    private val mapContextVm: MapContextVm
        get() = (requireActivity() as HasMapContextVm).mapContextVm

    /**
     * Binding begins in the constructor, but launchWhenStarted holds the body back until the
     * lifecycle reaches STARTED, when requireView() can return the inflated layout.
     */
    init {
        val state = State()
        state.bindVm()
    }

    private fun State.bindVm() = lifecycleScope.launchWhenStarted {
        // Local to this one launch, so the hint is shown only for the first locatable element
        // result.
        var hintNotShown = true
        // Identifies the placement hint snack bar so it can be dismissed later
        val snackId = 1955298
        // The four UI event flows go into dialogue, and every Result in the flow it returns is
        // handled in collect below.
        vm.dialogue(
            requireView().findViewById<TextView>(R.id.description).textChanges(),
            requireView().findViewById<Spinner>(R.id.spinner_type)
                .itemSelectionsIgnoringTagged(),
            requireView().findViewById<View>(R.id.button_back)
                .clicks(),
            requireView().findViewById<View>(R.id.button_save)
                .clicks(),
        )
            .onCompletion {
                // Runs however the flow ends, whether normally, by cancellation or by error, so
                // the hint does not outlive the dialogue.
                dismissSnackBarWithId(snackId)
            }
            .collect { result ->
                when (result) {
                    is EditBuildingElementVm.Result.DisableSave -> {
                        requireView().findViewById<MaterialButton>(R.id.button_save).isEnabled =
                            false
                    }
                    is EditBuildingElementVm.Result.EnableSave -> {
                        // Becoming able to save also removes the placement hint.
                        dismissSnackBarWithId(snackId)
                        requireView().findViewById<MaterialButton>(R.id.button_save).isEnabled =
                            true
                    }
                    is EditBuildingElementVm.Result.BuildingElement -> {
                        // Shows the hint only when the result is locatable and no hint has been
                        // shown yet in this launch.
                        if (hintNotShown && result.locatable) {
                            requireView().findViewById<View>(R.id.button_save)
                                .showDismissableSnackBarWithOkButtonAndId(
                                    snackId,
                                    getString(R.string.place_element_hint,
                                        getString(R.string.i18n_element))
                                )
                            hintNotShown = false
                        }
                        val (it, parent, types) = Triple(
                            result.value,
                            result.parent,
                            result.types,
                        )
                        // The adapter is rebuilt from result.types on every BuildingElement
                        // result, one icon-and-text item per type.
                        requireView().findViewById<Spinner>(R.id.spinner_type).adapter =
                            RecyclerViewBaseAdapter(
                                TextWithIconItemAdapter(
                                    result.types.map {
                                        TextWithIconItem(
                                            it.name,
                                            it.toImageResource(),
                                            getString(it.toStringResource())
                                        )
                                    }
                                )
                            )
                        val selectedType = it.type
                        // A fresh tag object marks the spinner just before the selection is set in
                        // code.
                        requireView().findViewById<Spinner>(R.id.spinner_type).tag = Any()
                        // indexOfFirst gives the position of the element's type, for example 1 for
                        // type B in [A, B, C], or -1 when the type is not in the list.
                        requireView().findViewById<Spinner>(R.id.spinner_type).setSelection(
                            types.indexOfFirst { type -> type == selectedType }
                        )
                        // The element and parent are stored first because show() reads them from
                        // State.
                        buildingElement = it
                        this@bindVm.parent = parent
                        this@bindVm.show()
                    }
                    EditBuildingElementVm.Result.Saved -> {
                        (requireActivity() as MapActivity).apply {
                            // Create mode closes through closeCreate; every other mode closes
                            // through closeEdit.
                            when (this@EditBuildingElementFragment.mapContextVm.mode.value) {
                                is MapContextVm.Mode.Write.Create -> {
                                    closeCreate()
                                }
                                else -> {
                                    closeEdit()
                                }
                            }
                        }
                    }
                    // userPerformedChanges is set to true before onBackPressed is called.
                    EditBuildingElementVm.Result.Cancelled -> {
                        (requireActivity() as MapActivity).userPerformedChanges = true
                        (requireActivity() as MapActivity).onBackPressed()
                    }
                }
                // The root layout is made visible after every result, whichever branch handled it.
                requireView().findViewById<ConstraintLayout>(R.id.root_view).isVisible = true
            }
    }

    fun State.show() {
        // Renders nothing while no element has been received.
        val buildingElement = this.buildingElement ?: return

        val parent = this.parent

        // The id is shown as the number only if it is all digits: "42" is displayed, while "a1"
        // gives null and hides the view.
        buildingElement.id.takeIf { TextUtils.isDigitsOnly(it) }.let { nr ->
            requireView().findViewById<TextView>(R.id.nr).apply {
                text = nr
                isVisible = !nr.isNullOrBlank()
            }
            requireView().findViewById<TextView>(R.id.room_description).text =
                parent?.numberInternal
            // A blank internal number hides the title instead of showing an empty one.
            buildingElement.numberInternal.takeIf { it.isNotBlank() }
                .let { numberInternal ->
                    if (numberInternal == null) {
                        requireView().findViewById<TextView>(R.id.building_element_title).isVisible =
                            false
                    } else {
                        requireView().findViewById<TextView>(R.id.building_element_title).isVisible =
                            true
                        requireView().findViewById<TextView>(R.id.building_element_title).text =
                            numberInternal
                    }
                    requireView().findViewById<EditText>(R.id.description)
                        .setText(buildingElement.description)
                    // Description and type stay editable only while the element's syncState is
                    // Created.
                    requireView().findViewById<EditText>(R.id.description).isEnabled =
                        buildingElement.syncState == SyncState.Created
                    requireView().findViewById<Spinner>(R.id.spinner_type).isEnabled =
                        buildingElement.syncState == SyncState.Created
                }
        }
    }
}
