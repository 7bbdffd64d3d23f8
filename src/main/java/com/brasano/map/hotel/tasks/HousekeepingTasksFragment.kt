package com.brasano.map.hotel.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.map.HasMapContextVm
import com.brasano.map.MapContextVm
import kotlinx.coroutines.flow.collect
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class HousekeepingTasksFragment : Fragment() {

    /**
     * Looked up on every access, so the host activity must implement HasMapContextVm or a
     * ClassCastException is thrown.
     */
    private val mapContextVm: MapContextVm
        get() = (requireActivity() as HasMapContextVm).mapContextVm

    /**
     * Created lazily on first access, which needs the fragment attached to its activity.
     */
    private val vm: HousekeepingTasksVm by viewModel { parametersOf(mapContextVm) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The component and its collector live as long as this view, so a recreated view gets its
        // own and the old ones end with the old view.
        val component = HousekeepingTasksComponent(requireContext(), viewLifecycleOwner.lifecycleScope)
        // Collection pauses whenever the lifecycle drops below STARTED, so states are not pushed
        // into a stopped view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            vm.bind(component.intents).collect {
                component.states.value = it
            }
        }
        return component.view
    }
}
