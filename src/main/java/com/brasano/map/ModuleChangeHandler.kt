package com.brasano.map

import com.brasano.core.model.DataFilter
import com.brasano.core.model.project.Module
import kotlin.jvm.internal.Ref

internal class ModuleChangeHandler(
    private val lastModule: Ref.ObjectRef<Module>,
    private val vm: DefaultMapContextVm
) {
    suspend operator fun invoke(module: Module) {
        // Repeated emissions of the same module are ignored, so the current filter and selection
        // survive.
        if (lastModule.element == module) return

        /* Reset the filter and unselect issue and element when module changes */
        vm.updateFilter(DataFilter.Noop)
        vm.select(Selection.Deselection.IssueAndBuildingElement)

        // Stored only after the reset.
        lastModule.element = module
    }
}
