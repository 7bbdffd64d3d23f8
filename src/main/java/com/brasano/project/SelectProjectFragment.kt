/*
 * Shows the projects for the current module and handles taps on them. In onCreate, coroutines that
 * run while the fragment is started collect several flows: the view model's module selections,
 * which set the empty-list text, and the project list, which reloads on resume signals and
 * pull-to-refresh. They also collect three click flows that the adapter fills. Selecting a project
 * checks that it is available before navigating, and the two delete flows call the view model and
 * confirm with a snackbar. onResume emits into resumes to ask for a reload and hides any spinner
 * left by an earlier selection.
 */
package com.brasano.project

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.ProjectInfo
import com.brasano.navigation.NavigationService
import com.brasano.navigation.NavigationTarget
import com.brasano.util.flow.listenerSharedFlow
import com.brasano.util.showSnackBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.collect
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import ru.ldralighieri.corbind.swiperefreshlayout.refreshes

class SelectProjectFragment : Fragment(R.layout.fragment_selectproject) {
    private val vm by viewModel<SelectProjectVm>()
    private val navigationService by inject<NavigationService>()
    /**
     * Emitted in onResume and passed to vm.dialogue as a reload trigger.
     */
    private val resumes = listenerSharedFlow<Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val projectSelected = listenerSharedFlow<ProjectInfo>()
        val deleteLocallyClicks = listenerSharedFlow<ProjectInfo>()
        val deleteImagesLocallyClicks = listenerSharedFlow<ProjectInfo>()

        // Module selection
        var currentModule = Module.Quality
        // currentModule stays Quality until the first emission. The adapter reads it through a
        // lambda and the selection handler reads it directly, so both see the latest value when
        // they use it.
        lifecycleScope.launchWhenStarted {
            vm.moduleSelections.collect {
                currentModule = it
                // Only the text changes here. Whether the empty view is shown is decided in the
                // list collector below.
                getView()?.findViewById<TextView>(R.id.textview_empty)!!.text = getString(
                    when (it) {
                        Module.Quality, Module.Info, Module.ElementCreator -> R.string.i18n_quality_project_list_empty
                        Module.Todo, Module.Housekeeping -> R.string.i18n_todo_project_list_empty
                    }
                )
            }
        }

        lifecycleScope.launchWhenStarted {
            // The adapter starts with an empty list and reports row clicks into the three flows
            // created above.
            val adapter = ProjectInfoAdapter(
                emptyList(), requireContext(), { currentModule }, projectSelected, deleteLocallyClicks, deleteImagesLocallyClicks
            )
            view!!.findViewById<RecyclerView>(R.id.recyclerview_projects).let {
                it.adapter = adapter
                it.layoutManager = LinearLayoutManager(it.context)
            }

            view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let {
                // Each emitted list replaces the adapter's whole list. The refresh indicator is
                // cleared on every emission, whether a swipe or a resume caused it.
                vm.dialogue(resumes, it.refreshes()).collect { projects ->
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    adapter.projects = projects
                    adapter.notifyDataSetChanged()
                    // show empty view if no projects
                    if (projects.isEmpty()) {
                        view!!.findViewById<RecyclerView>(R.id.recyclerview_projects).visibility = View.INVISIBLE
                        view!!.findViewById<TextView>(R.id.textview_empty).visibility = View.VISIBLE
                    } else {
                        view!!.findViewById<RecyclerView>(R.id.recyclerview_projects).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.textview_empty).visibility = View.INVISIBLE
                    }
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            projectSelected.collect { project ->
                // show loading spinner
                showLoading()
                // The spinner shown above stays visible while this suspends. If the project is
                // unavailable, the offline snackbar appears and the spinner is hidden. If it is
                // available, the spinner is left on until onResume hides it when the user returns.
                val projectViewable = vm.projectAvailable(project.id)
                if (!projectViewable) {
                    view!!.findViewById<View>(R.id.textview_empty).showSnackBar(R.string.i18n_device_offline, Snackbar.LENGTH_LONG)
                    hideLoading()
                } else {
                    // Housekeeping opens its own screen and every other module opens the map. Both
                    // receive the project id and the two feature toggles as extras.
                    navigationService.navigateTo(if (currentModule == Module.Housekeeping) NavigationTarget.Housekeeping else NavigationTarget.Map) {
                        putExtra("projectId", project.id)
                        putExtra("featureToggleSanitization", project.featureToggleSanitization)
                        putExtra("featureToggleVentilation", project.featureToggleVentilation)
                    }
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            deleteLocallyClicks.collect {
                // A full local delete removes the project and then its images. The images-only
                // handler below calls just deleteImages.
                vm.deleteProject(it.id)
                vm.deleteImages(it.id)
                view!!.findViewById<View>(R.id.textview_empty).showSnackBar(R.string.i18n_project_deleted, Snackbar.LENGTH_LONG)
            }
        }

        lifecycleScope.launchWhenStarted {
            deleteImagesLocallyClicks.collect {
                vm.deleteImages(it.id)
                view!!.findViewById<View>(R.id.textview_empty).showSnackBar(R.string.i18n_project_images_deleted, Snackbar.LENGTH_LONG)
            }
        }
    }

    fun showLoading() {
        // show loading spinner
        view!!.findViewById<LinearLayout>(R.id.progress_bar).visibility = View.VISIBLE
    }

    fun hideLoading() {
        // hide loading spinner
        view!!.findViewById<LinearLayout>(R.id.progress_bar).visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()

        // Fires on every resume, including the first, so the list reloads each time the screen
        // returns.
        resumes.tryEmit(Unit)
        // Clears a spinner left visible by a selection that navigated away.
        hideLoading()
    }
}
