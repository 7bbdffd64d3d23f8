/*
 * Shows a list of housekeeping tasks, turning user gestures into intents and drawing incoming
 * states. Collecting the intent flow for the first time creates the adapter and attaches it to the
 * recycler view. That flow then merges swipe-refresh, the adapter's row callbacks and the floor
 * and project filter buttons into one stream, shared lazily in the lifecycle scope. States start
 * at Loading and are drawn only while the lifecycle is started.
 */
package com.brasano.map.hotel.tasks

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.map.hotel.tasks.HousekeepingTasksIntent.FilterItemsByLocation
import com.brasano.map.hotel.tasks.HousekeepingTasksIntent.LocateItem
import com.brasano.map.hotel.tasks.HousekeepingTasksIntent.Reload
import com.brasano.map.hotel.tasks.HousekeepingTasksIntent.SelectItem
import com.brasano.map.hotel.tasks.HousekeepingTasksIntent.ToggleLockRoom
import com.brasano.map.hotel.tasks.HousekeepingTasksState.Loading
import com.brasano.map.hotel.tasks.HousekeepingTasksState.Tasks
import com.brasano.map.hotel.tasks.LocationFilter.Floor
import com.brasano.map.hotel.tasks.LocationFilter.Project
import com.brasano.util.architecture.ReactiveViewComponent
import kotlinx.coroutines.flow.*
import ru.ldralighieri.corbind.swiperefreshlayout.refreshes
import ru.ldralighieri.corbind.view.clicks

internal class HousekeepingTasksComponent(
    context: Context,
    lifecycleScope: LifecycleCoroutineScope
) : ReactiveViewComponent<View, HousekeepingTasksIntent, HousekeepingTasksState> {

    override val view: View
    override val intents: SharedFlow<HousekeepingTasksIntent>
    override val states: MutableStateFlow<HousekeepingTasksState>

    private val viewHierarchy: HousekeepingTasksViewHierarchy

    /**
     * Assigned only inside the intents flow, so intents must be collected before a Tasks state is
     * drawn; otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: HousekeepingTasksAdapter

    init {
        // The exposed view is the hierarchy's parent, so the whole hierarchy is what gets
        // attached.
        viewHierarchy = HousekeepingTasksViewHierarchy(context).also { view = it.parent }
        intents = flow {
            // The adapter emits tapped tasks into these flows; with no replay, a task emitted
            // while nothing collects is dropped.
            val selectItemRequests = MutableSharedFlow<HousekeepingTask>()
            val toggleLockRequests = MutableSharedFlow<HousekeepingTask>()
            val locateRequests = MutableSharedFlow<HousekeepingTask>()

            adapter = HousekeepingTasksAdapter(
                lifecycleScope, selectItemRequests, toggleLockRequests, locateRequests
            )
            viewHierarchy.recyclerView.adapter = adapter

            // Filter clicks also set the adapter's locationFilter as each intent passes, so the
            // list applies the filter without waiting on a new state.
            emitAll(merge(
                viewHierarchy.swipeRefreshLayout.refreshes()
                    .map { Reload },

                selectItemRequests.filterNotNull()
                    .map { SelectItem(task = it) },

                toggleLockRequests.filterNotNull()
                    .map { ToggleLockRoom(task = it) },

                locateRequests.filterNotNull()
                    .map { LocateItem(task = it) },

                viewHierarchy.buttonFilterFloor.clicks()
                    .map { FilterItemsByLocation(filter = Floor) }
                    .onEach { location ->
                        adapter.locationFilter = location.filter
                    },

                viewHierarchy.buttonFilterProject.clicks()
                    .map { FilterItemsByLocation(filter = Project) }
                    .onEach { location ->
                        adapter.locationFilter = location.filter
                    }
            ))
        }.shareIn(lifecycleScope, SharingStarted.Lazily)

        // Starting at Loading shows the refresh spinner until the first Tasks state arrives.
        states = MutableStateFlow(Loading)

        // Collection pauses while stopped; on restart the StateFlow delivers only its latest
        // state.
        lifecycleScope.launchWhenStarted {
            states.collect { state ->
                when (state) {
                    is Loading -> viewHierarchy.swipeRefreshLayout.isRefreshing = true

                    is Tasks -> {
                        viewHierarchy.swipeRefreshLayout.isRefreshing = false

                        adapter.tasks = state.values
                        // The whole list is replaced at once, so every row is redrawn.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

}
