package com.brasano.map.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.brasano.map.HasMapContextVm
import com.brasano.map.R
import com.brasano.mapview.MapComponent
import com.brasano.mapview.MapMode

import kotlinx.coroutines.flow.collect

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class MapFragment : Fragment() {
    private lateinit var component: MapComponent

    /**
     * The host activity must implement HasMapContextVm, or the cast throws ClassCastException when
     * vm is first used.
     */
    private val vm: MapVm by viewModel(
        parameters = { parametersOf((activity as HasMapContextVm).mapContextVm) }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val leftFragmentWidth = context.resources.getDimension(R.dimen.todo_left_fragment_width)
        // The component and its collector live as long as this view, so a recreated view gets its
        // own and the old ones end with the old view.
        component = MapComponent(context, leftFragmentWidth, viewLifecycleOwner.lifecycleScope)
        // Collection is suspended while the view is below STARTED. Each emitted state replaces
        // component.states.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            vm.bind(component.intents).collect {
                component.states.value = it
            }
        }
        return component.view
    }

    /**
     * component is lateinit, so calling this before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    fun updateMode(mode: MapMode) {
        component.updateMode(mode)
    }

    fun zoomAndPanTo(spaceIds: List<String>) {
        component.zoomAndPanTo(spaceIds)
    }

    fun panToMarker(markerId: String) {
        component.panToMarker(markerId)
    }

    fun panToSpace(spaceId: String) {
        component.panToSpace(spaceId)
    }

    fun undoZoomPan() {
        component.goBack()
    }
}
