/*
 * Shows a set of module tiles, hiding the housekeeping or info tile according to the app flavor,
 * and passes tile clicks plus resume signals as flows to the view model's dialogue. Each Module
 * that dialogue emits is drawn by select, which calls deselectAll to reset all five tiles before
 * marking one as selected with white text. The resumes flow is shared: onResume emits into it, and
 * the collector started in onViewCreated hands it to the view model. The current selection exists
 * only in the views' isSelected flags.
 */
package com.brasano.project

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.Module
import com.brasano.util.flow.listenerSharedFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import ru.ldralighieri.corbind.view.clicks

class SelectModuleFragment : Fragment(R.layout.fragment_module_selection) {
    /**
     * Injected lazily by Koin on first access; only its flavor is read, to decide which tiles are
     * visible.
     */
    private val config by inject<AppConfiguration>()
    /**
     * Koin view model scoped to this fragment, so it outlives the view, which is rebuilt together
     * with the collection below.
     */
    private val vm by viewModel<SelectModuleVm>()

    //region Initialization

    private val resumes: MutableSharedFlow<Unit> = listenerSharedFlow<Unit>()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The block runs for each view of the fragment, starts only once it reaches STARTED,
        // pauses while stopped and is cancelled when that view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // The housekeeping tile appears only in the Hotel flavor and the info tile only in
            // Construction, so any other flavor hides both.
            requireView().findViewById<LinearLayout>(R.id.module_housekeeping_container).isVisible = (config.flavor == AppFlavor.Hotel)

            requireView().findViewById<LinearLayout>(R.id.module_info_container).isVisible =
                (config.flavor == AppFlavor.Construction)


            // Corbind clicks registers a click listener when collected and emits Unit for each
            // tap, removing the listener when collection is cancelled with the view.
            val selectQuality: Flow<Unit> = requireView().findViewById<View>(R.id.module_quality_container).clicks()
            val selectTodo: Flow<Unit> = requireView().findViewById<View>(R.id.module_todo_container).clicks()
            val selectInfo: Flow<Unit> = requireView().findViewById<View>(R.id.module_info_container).clicks()
            val selectHousekeeping: Flow<Unit> = requireView().findViewById<View>(R.id.module_housekeeping_container).clicks()
            val selectElementCreator: Flow<Unit> = requireView().findViewById<View>(R.id.module_elementcreator_container).clicks()

            // Collection suspends here for as long as the view lives; every Module the view model
            // emits is applied through select.
            vm.dialogue(
                resumes = resumes,
                qualityClicks = selectQuality,
                todoClicks = selectTodo,
                infoClicks = selectInfo,
                elementCreatorClicks = selectElementCreator,
                housekeepingClicks = selectHousekeeping,
            ).collect {
                select(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // tryEmit never suspends, so it can be called from this non-coroutine callback; each
        // resume becomes one signal to the view model.
        resumes.tryEmit(Unit)
    }

    //endregion

    // region Navigation

    internal fun select(module: Module) {

        when (module) {

            Module.Quality -> {
                if (!requireView().findViewById<LinearLayout>(R.id.module_quality_container).isSelected) { // Switch only if not already selected
                    deselectAll()
                    requireView().findViewById<LinearLayout>(R.id.module_quality_container).isSelected = true
                    requireView().findViewById<TextView>(R.id.textview_quality).setTextColor(Color.WHITE)
                }
            }

            Module.Todo -> {
                if (!requireView().findViewById<LinearLayout>(R.id.module_todo_container).isSelected) { // Switch only if not already selected
                    deselectAll()
                    requireView().findViewById<LinearLayout>(R.id.module_todo_container).isSelected = true
                    requireView().findViewById<TextView>(R.id.textview_todo).setTextColor(Color.WHITE)
                }
            }

            Module.Info -> {
                if (!requireView().findViewById<LinearLayout>(R.id.module_info_container).isSelected) { // Switch only if not already selected
                    deselectAll()
                    requireView().findViewById<LinearLayout>(R.id.module_info_container).isSelected = true
                    requireView().findViewById<TextView>(R.id.textview_info).setTextColor(Color.WHITE)
                }
            }

            Module.ElementCreator -> {
                if (!requireView().findViewById<LinearLayout>(R.id.module_elementcreator_container).isSelected) { // Switch only if not already selected
                    deselectAll()
                    requireView().findViewById<LinearLayout>(R.id.module_elementcreator_container).isSelected = true
                    requireView().findViewById<TextView>(R.id.textview_elementcreator).setTextColor(Color.WHITE)
                }
            }

            Module.Housekeeping -> {
                if (!requireView().findViewById<LinearLayout>(R.id.module_housekeeping_container).isSelected) { // Switch only if not already selected
                    deselectAll()
                    requireView().findViewById<LinearLayout>(R.id.module_housekeeping_container).isSelected = true
                    requireView().findViewById<TextView>(R.id.textview_housekeeping).setTextColor(Color.WHITE)
                }
            }

            else -> {
                // Nothing
            }
        }
    }

    // endregion

    //region Helper

    private fun deselectAll() {
        // All five tiles are reset, including those hidden by flavor, so no hidden tile keeps a
        // stale selected flag.
        listOf(
            requireView().findViewById<LinearLayout>(R.id.module_quality_container),
            requireView().findViewById<LinearLayout>(R.id.module_todo_container),
            requireView().findViewById<LinearLayout>(R.id.module_info_container),
            requireView().findViewById<LinearLayout>(R.id.module_elementcreator_container),
            requireView().findViewById<LinearLayout>(R.id.module_housekeeping_container)

        )
            .forEach {
                // Clearing isSelected returns each tile to its unselected look and lets the next
                // select call pass its not-already-selected check.
                it.isSelected = false
            }
        listOf(
            requireView().findViewById<TextView>(R.id.textview_quality),
            requireView().findViewById<TextView>(R.id.textview_todo),
            requireView().findViewById<TextView>(R.id.textview_info),
            requireView().findViewById<TextView>(R.id.textview_elementcreator),
            requireView().findViewById<TextView>(R.id.textview_housekeeping)

        )
            .forEach {
                // Black is the unselected label colour, matching the white set in select.
                it.setTextColor(Color.BLACK)
            }
    }

    //endregion
}
