/*
 * Shows a building-part switcher and a floor spinner, driven by a view model. Once the fragment is
 * started, it builds the floor adapter, attaches it to the spinner, then passes previous/next
 * clicks and spinner selections into vm.dialogue. Each emitted state replaces the adapter's floors
 * and element counts, updates the label and button enablement, aligns the spinner selection and
 * toggles the cards.
 */
package com.brasano.map.bpfloorselection

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.project.Floor
import com.brasano.map.HasMapContextVm
import com.brasano.map.R
import com.brasano.util.RecyclerViewBaseAdapter
import com.brasano.util.flow.itemSelectionsIgnoringTagged
import kotlinx.android.synthetic.main.fragment_select_bp_floor.*
import kotlinx.coroutines.flow.collect
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import ru.ldralighieri.corbind.view.clicks

class SelectBpAndFloorFragment :
    Fragment(R.layout.fragment_select_bp_floor) {

    private val configuration: AppConfiguration by inject()
    /**
     * The view model receives the activity's map context view model, so the host activity must
     * implement HasMapContextVm or the cast in the getter throws.
     */
    private val vm: SelectBpAndFloorVm by viewModel { parametersOf(mapContextVm) }

    private val mapContextVm
        get() = (requireActivity() as HasMapContextVm).mapContextVm

    init {
        // Runs once the fragment reaches STARTED, when the layout views used below already exist.
        lifecycleScope.launchWhenStarted {
            val floorAdapter = FloorAdapter(
                configuration,
                emptyList(),
                emptyList(),
                { mapContextVm.latestModule }
            )
            val adapter = RecyclerViewBaseAdapter<Floor?, FloorAdapter.ViewHolder>(
                floorAdapter
            )
            spinner_floor.adapter = adapter
            bindVm(floorAdapter, adapter)
        }
    }

    private suspend fun bindVm(
        floorAdapter: FloorAdapter,
        adapter: RecyclerViewBaseAdapter<Floor?, FloorAdapter.ViewHolder>
    ) {
        // Unit is the marker object set as the spinner tag below.
        val ignoreNext = Unit
        vm.dialogue(
            button_previous_bp.clicks(),
            button_next_bp.clicks(),
            spinner_floor.itemSelectionsIgnoringTagged()
        ).collect {
            // A state with no current building part leaves the spinner empty.
            val floors = it.currentBuildingPart?.floors ?: emptyList()

            floorAdapter.floors = floors
            floorAdapter.elementCounts = it.currentBpFloorElementCounts
            adapter.notifyDataSetChanged()

            text_bp.text = it.currentBuildingPart?.description ?: ""
            button_previous_bp.isEnabled = it.hasPrevious
            button_next_bp.isEnabled = it.hasNext


            // Yields -1 when no floor has the current floor id.
            val newFloorPosition = floors.indexOfFirst { floor ->
                floor.id == it.currentFloorId
            }
            if (newFloorPosition != spinner_floor.selectedItemPosition) {
                // The tag marks this selection as programmatic so it is not emitted back to the vm
                spinner_floor.tag = ignoreNext
                spinner_floor.setSelection(newFloorPosition)
            }

            // With one building part the previous/next card is hidden; with two or more it shows.
            card_bp_selection.isVisible = it.buildingParts.size > 1
            card_floor_selection.isVisible = true
        }
    }
}
