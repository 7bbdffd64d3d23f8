/*
 * Shows a refreshable list of building elements and turns the user's gestures into flows that a
 * view model answers with results for the list. Taps on rows, locators and filter resets, swipe
 * refreshes, filter button clicks and the fragment being shown again all go into vm.dialogue. Each
 * Elements result replaces the adapter's data and context, and each ActiveFilters result updates
 * only the first row. The current list context is a local variable: the collector writes it and
 * the adapter reads it through a lambda.
 */
package com.brasano.map.buildingelements

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasano.core.model.project.BuildingElement
import com.brasano.map.HasMapContextVm
import com.brasano.map.ListContext
import com.brasano.map.MapActivity
import com.brasano.map.R
import com.brasano.util.flow.listenerSharedFlow
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import ru.ldralighieri.corbind.swiperefreshlayout.refreshes
import ru.ldralighieri.corbind.view.clicks

class BuildingElementsFragment : Fragment(R.layout.fragment_building_elements) {
    /**
     * The getter casts the hosting activity on every access, so it only works while the fragment
     * is attached, and it throws ClassCastException if the activity does not implement
     * HasMapContextVm.
     */
    private val mapContextVm
        get() = (requireActivity() as HasMapContextVm).mapContextVm

    /**
     * The view model is built lazily with the map context view model as its parameter, so it is
     * first touched inside the view block, after the fragment is attached.
     */
    internal val vm by viewModel<BuildingElementsVm> { parametersOf(mapContextVm) }

    // hidden is false by default
    internal val fragmentHidden = listenerSharedFlow<Boolean>()

    override fun onHiddenChanged(hidden: Boolean) {
        // Only a false value, meaning the fragment is visible again, passes the filter below and
        // becomes a local refresh.
        fragmentHidden.tryEmit(hidden)
    }

    init {
        // Current list context, read by the adapter
        var listContext: ListContext = ListContext.Floor

        // Intent flows
        val buildingElementSelected = listenerSharedFlow<BuildingElement>()
        // These flows are created once in init, so every recreated view's adapter and dialogue
        // call share the same instances.
        val buildingElementLocated = listenerSharedFlow<BuildingElement>()
        val filterResets = listenerSharedFlow<Unit>()

        // Deferred until each view of the fragment exists and is STARTED, because init runs before
        // any view and requireView() would throw. The block runs once per view, ends with it, and
        // collection pauses while stopped.
        viewLifecycleOwnerLiveData.observe(this) { viewOwner -> viewOwner?.lifecycleScope?.launchWhenStarted {
            // Set up recycler view
            val adapter = BuildingElementsAdapter(
                buildingElements = emptyList(),
                listContext = { listContext },
                itemClicks = buildingElementSelected,
                locatorClicks = buildingElementLocated,
                resetClicks = filterResets
            )

            requireView().findViewById<RecyclerView>(R.id.recyclerview_elements).apply {
                this.adapter = adapter
                layoutManager = LinearLayoutManager(context)
            }

            // Collect view model result
            vm.dialogue(
                refreshes = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).refreshes(),
                localRefreshes = fragmentHidden.filter { !it }.map { Unit },
                buildingElementSelected = buildingElementSelected,
                buildingElementLocated = buildingElementLocated,
                floorFilterSelected = requireView().findViewById<View>(R.id.button_floor).clicks(),
                projectFilterSelected = requireView().findViewById<View>(R.id.button_project).clicks(),
                dataFilterResets = filterResets,
            ).collect { result ->
                when (result) {
                    is BuildingElementsVm.Result.Elements -> {
                        requireView().findViewById<MaterialButton>(R.id.button_new).apply {
                            visibility = if (result.parent != null) View.VISIBLE else View.GONE
                        }
                        // The listener is reassigned on every Elements result, and the button is
                        // visible only when the result has a parent.
                        requireView().findViewById<MaterialButton>(R.id.button_new).setOnClickListener {
                            (requireActivity() as MapActivity).goToCreate()
                        }

                        // This must be set before notifyDataSetChanged so that rebinding rows read
                        // the new context through the adapter's lambda.
                        listContext = result.context
                        adapter.apply {
                            parentElement = result.parent
                            buildingElements = result.elements
                            hierarchy = result.hierarchy
                        }
                        // The spinner is cleared on every Elements result, whichever input
                        // triggered it.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                        adapter.notifyDataSetChanged()
                    }
                    is BuildingElementsVm.Result.ActiveFilters -> {
                        adapter.activeFilterCount = result.count
                        // Only position 0 is rebound, the row this collector treats as holding the
                        // active filter count.
                        adapter.notifyItemChanged(0)
                    }
                }
            }
        } }
    }
}
