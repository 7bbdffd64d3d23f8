/*
 * Builds the housekeeping confirm screen and connects it to the shared view model. The screen's
 * buttons send intents into one stream. Two coroutines, running while the fragment is started,
 * both read that stream. The first sets the MapActivity's userPerformedChanges flag whenever a
 * checkbox toggle arrives. The second sends the intents through the view model's bindConfirm and
 * passes each resulting state back to the component. When the state is Save or Cancel, it
 * navigates back.
 */
package com.brasano.map.hotel.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.map.MapActivity
import kotlinx.coroutines.flow.collect

class HousekeepingTaskConfirmFragment : Fragment() {

    /**
     * This is looked up again on every access, so it always uses the current activity. It throws
     * if the host activity does not implement HasHousekeepingTaskVm.
     */
    private val vm: HousekeepingTaskVm
        get() = (requireActivity() as HasHousekeepingTaskVm).housekeepingTaskVm

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val component = HousekeepingConfirmComponent(requireContext(), lifecycleScope)
        // The project's switches, in the map screen's intent, decide whether these are offered.
        requireActivity().intent.run {
            // If the extra is missing, the default is true, so the button is shown.
            component.viewHierarchy.sanitizedButton.isVisible = getBooleanExtra("featureToggleSanitization", true)
            component.viewHierarchy.ventilatedButton.isVisible = getBooleanExtra("featureToggleVentilation", true)
        }

        lifecycleScope.launchWhenStarted {
            component.intents.collect {
                when (it) {
                    // Cancel and Save do not change the flag here. They are handled through the
                    // states returned by the view model.
                    HousekeepingTaskIntent.Confirm.Cancel -> {}
                    HousekeepingTaskIntent.Confirm.Save -> {}
                    HousekeepingTaskIntent.Confirm.ToggleAllChecked,
                    HousekeepingTaskIntent.Confirm.ToggleSanitized,
                    HousekeepingTaskIntent.Confirm.ToggleVentilated -> {
                        (requireActivity() as MapActivity).userPerformedChanges = true
                    }
                }
            }
        }
        lifecycleScope.launchWhenStarted {
            vm.bindConfirm(component.intents).collect { state ->
                if (state is HousekeepingTaskState.Confirm.Save) {
                    (requireActivity() as MapActivity).userPerformedChanges = false
                    requireActivity().onBackPressed()
                }
                if (state is HousekeepingTaskState.Confirm.Cancel) {
                    requireActivity().onBackPressed()
                }
                // Every state is forwarded to the view, including Save and Cancel after navigating
                // back.
                component.states.value = state
            }
        }

        return component.view
    }
}
