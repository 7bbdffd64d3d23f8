/*
 * Shows a swipe-refreshable list of issues and turns the view's events into the input flows of
 * IssuesVm.dialogue, then draws each result that call emits. Setup runs in init, inside a
 * coroutine that is launched once the lifecycle reaches started. Row actions for select, locate
 * and filter reset go through shared flows that are given to both the adapter and the view model.
 * Results set the adapter's filter count, its issue rows and the images of single issues, and they
 * set up the "new" button for the current module.
 */
package com.brasano.map.issues

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.Module
import com.brasano.map.HasMapContextVm
import com.brasano.map.ListContext
import com.brasano.map.MapActivity
import com.brasano.map.MapContextVm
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

class IssuesFragment : Fragment(R.layout.fragment_issues) {

    /**
     * The getter looks up the activity again on every access, so it works only while the fragment
     * is attached, and it throws if the host does not implement HasMapContextVm.
     */
    private val mapContextVm: MapContextVm get() = (requireActivity() as HasMapContextVm).mapContextVm
    /**
     * Koin builds the view model lazily on first access with the map context view model as its
     * parameter, so that first access must also happen while attached.
     */
    private val vm: IssuesVm by viewModel { parametersOf(mapContextVm) }
    /**
     * Filled by onHiddenChanged; only the transitions to visible reach the view model, as Unit
     * ticks.
     */
    private val fragmentHidden = listenerSharedFlow<Boolean>()

    override fun onHiddenChanged(hidden: Boolean) {
        fragmentHidden.tryEmit(hidden)
    }

    init {
        // The adapter reads this through a lambda, so it sees the context from the latest Issues
        // result; until the first result it stays Floor.
        var issueContext: ListContext = ListContext.Floor

        val issueSelected = listenerSharedFlow<Issue>()
        val issueLocated = listenerSharedFlow<Issue>()
        val filterResets = listenerSharedFlow<Unit>()
        // The view exists once the fragment is started, which is what allows the requireView calls
        // in this block; collection pauses while the fragment is stopped.
        lifecycleScope.launchWhenStarted {
            val adapter = IssuesAdapter(
                { mapContextVm.project() },
                null,
                listOf(),
                0,
                {issueContext},
                { mapContextVm.latestModule },
                issueSelected,
                issueLocated,
                filterResets,
            )
            requireView().findViewById<RecyclerView>(R.id.recyclerview_issues).also {
                it.adapter = adapter
                it.layoutManager = LinearLayoutManager(it.context)
            }

            vm.dialogue(
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).refreshes(),
                fragmentHidden.filter { hidden -> !hidden }.map { },
                issueSelected,
                issueLocated,
                requireView().findViewById<View>(R.id.button_floor).clicks(),
                requireView().findViewById<View>(R.id.button_project).clicks(),
                filterResets,
            ).collect { result ->
                when (result) {
                    is IssuesVm.Result.ActiveFilters -> {
                        adapter.activeFilterCount = result.count
                        // Position 0 holds the row that shows the filter count, so issue rows
                        // begin at position 1.
                        adapter.notifyItemChanged(0)
                    }
                    is IssuesVm.Result.Issues -> {
                        val latestModule = mapContextVm.latestModule
                        requireView().findViewById<MaterialButton>(R.id.button_new).apply {
                            visibility = when (latestModule) {
                                Module.Todo, Module.Housekeeping -> View.GONE
                                Module.Quality, Module.Info, Module.ElementCreator -> if (result.forBuildingElement != null) View.VISIBLE else View.GONE
                            }
                            text = requireContext().getString(
                                when (latestModule) {
                                    Module.Info -> R.string.i18n_new_info
                                    Module.ElementCreator -> R.string.i18n_new_element
                                    else -> R.string.i18n_new_issue
                                }
                            )
                            setOnClickListener {
                                (requireActivity() as MapActivity).apply {
                                    when (latestModule) {
                                        Module.ElementCreator -> goToCreate()
                                        else -> goToCreate()
                                    }
                                }
                            }
                        }
                        issueContext = result.context
                        adapter.buildingElement = result.forBuildingElement
                        // Every pair must carry a non-null second value or the !! throws; images
                        // start as null on each reload and are filled in later by Image results.
                        adapter.issues = result.value.map { IssueRow(it.first, it.second!!, null) }
                        // Ends the refresh spinner once data has arrived, whatever started the
                        // reload.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                            false
                        adapter.notifyDataSetChanged()
                    }
                    is IssuesVm.Result.Image -> {
                        // Matches by issue id, so an image that arrives for an issue no longer
                        // listed is dropped; an issue at list index 2 refreshes adapter position 3
                        // because of the row at position 0.
                        val issueIndex = adapter.issues.indexOfFirst { issueRow -> issueRow.issue.id == result.value.issueId }
                        if (issueIndex >= 0) {
                            adapter.issues[issueIndex].image = result.value
                            adapter.notifyItemChanged(issueIndex + 1)
                        }
                    }
                }
            }
        }
    }

}
