package com.brasano.map.buildingelements

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.map.HasMapContextVm
import com.brasano.map.MapActivity
import com.brasano.map.MapContextVm
import com.brasano.map.R
import com.brasano.qualitytool.toStringResource
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * The selected building element: its type, number, description and parent room. Edit and delete
 * are offered only where the view model allows them.
 */
class BuildingElementDetailFragment : Fragment(R.layout.fragment_building_element_detail) {

    private val vm: BuildingElementDetailVm by viewModel {
        parametersOf(mapContextVm)
    }

    private val mapContextVm: MapContextVm
        get() = (requireActivity() as HasMapContextVm).mapContextVm

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            vm.dialogue().collect { (element, parent, allowEdit, allowDelete) ->
                view.findViewById<TextView>(R.id.building_element_title).text = getString(element.type.toStringResource())
                view.findViewById<TextView>(R.id.nr).text = element.numberInternal
                view.findViewById<TextView>(R.id.description).text = element.description ?: ""
                view.findViewById<TextView>(R.id.room_description).text = parent?.let { it.description ?: it.numberInternal } ?: ""
                view.findViewById<MaterialButton>(R.id.button_edit).apply {
                    visibility = if (allowEdit) View.VISIBLE else View.GONE
                    setOnClickListener { (requireActivity() as MapActivity).goToEdit() }
                }
                view.findViewById<MaterialButton>(R.id.button_delete).apply {
                    visibility = if (allowDelete) View.VISIBLE else View.GONE
                    setOnClickListener { lifecycleScope.launch { vm.delete(element) } }
                }
            }
        }
    }
}
