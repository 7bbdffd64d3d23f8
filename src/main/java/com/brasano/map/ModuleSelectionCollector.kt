/*
 * Switches the left pane to the emitted module. The module's list and detail fragments are put
 * into the pane in one transaction, with one of them hidden. Afterwards the module spinner is
 * moved to that module's position unless it is already there.
 */
package com.brasano.map

import android.widget.Spinner
import androidx.fragment.app.commit
import com.brasano.core.model.project.Module
import kotlinx.coroutines.flow.FlowCollector

private class ModuleSelectionCollector(
    private val activity: MapActivity,
    private val accessibleModules: List<Module>,
    private val ignoreNext: Unit,
) : FlowCollector<Module> {
    override suspend fun emit(value: Module) {
        val module = value
        activity.supportFragmentManager.commit {
            val listFragment = activity.listFragment(module)
            val detailFragment = activity.detailFragment(module)
            // replace removes whatever the pane held before, and the detail fragment is then
            // stacked in the same container.
            replace(R.id.fragment_left, listFragment, activity.listFragmentName(module))
            add(R.id.fragment_left, detailFragment, activity.detailFragmentName(module))

            when (module) {
                Module.ElementCreator -> {
                    val buildingElement = (activity.vm.viewState.value).buildingElement
                    // An element creator opened on a non-room element shows its detail. A room, or
                    // no element, shows the list.
                    if (buildingElement != null && buildingElement.isRoom.not()) {
                        hide(listFragment)
                    } else {
                        hide(detailFragment)
                    }
                }
                else -> hide(detailFragment)
            }
        }
        // indexOf returns -1 for a module that is not in accessibleModules.
        val spinnerModuleIndex = accessibleModules.indexOf(module)
        if (activity.findViewById<Spinner>(R.id.spinner_module).selectedItemPosition != spinnerModuleIndex) {
            activity.findViewById<Spinner>(R.id.spinner_module).tag = ignoreNext
            activity.findViewById<Spinner>(R.id.spinner_module).setSelection(spinnerModuleIndex)
        }
    }
}
