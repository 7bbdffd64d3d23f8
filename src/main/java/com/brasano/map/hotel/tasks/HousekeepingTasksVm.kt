/*
 * Turns housekeeping intents into a stream of task lists for the map and runs the matching side
 * effects: syncing, selecting, locating and toggling do-not-disturb. bind merges two pipelines
 * over the same intents. The first reloads tasks from the database when the floor changes, the
 * filter changes or a reload is requested, and each new trigger cancels the previous query. The
 * second runs side effects per intent and is passed through swallow. Both share a location filter
 * local to bind, which the intent stream writes before any query reads it.
 */
package com.brasano.map.hotel.tasks

import com.brasano.core.model.project.CleaningStatus
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.repo.HousekeepingTaskRepo
import com.brasano.sync.ForceRefreshFields
import com.brasano.util.architecture.ReactiveViewModel
import com.brasano.util.flow.swallow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest

internal class HousekeepingTasksVm(
    private val mapContextVm: MapContextVm,
    private val housekeepingTaskRepo: HousekeepingTaskRepo,
) : ReactiveViewModel<HousekeepingTasksIntent, HousekeepingTasksState>() {
    /**
     * Read from mapContextVm only on first use, which is the toggle branch.
     */
    private val projectId by lazy { mapContextVm.projectId }

    override fun bind(intents: SharedFlow<HousekeepingTasksIntent>): Flow<HousekeepingTasksState> {
        // Starts as Floor, so floor changes trigger reloads until a FilterItemsByLocation intent
        // switches to Project; while Project is set, floor changes are dropped.
        var currentLocationFilter: LocationFilter = LocationFilter.Floor

        return merge(
            // One lookup for the floor stream and the filter stream, so each trigger drops the
            // previous trigger's database flow.
            merge(
                // while filtering by floor, reload the tasks whenever the shown floor changes
                mapContextVm.viewState
                    .map { it.floor }
                    .distinctUntilChanged()
                    .filter { currentLocationFilter == LocationFilter.Floor },
                intents
                    .onEach {
                        // Runs before the filter step below, so the new filter is stored before
                        // this intent reaches transformLatest and picks the query.
                        when (it) {
                            is HousekeepingTasksIntent.FilterItemsByLocation ->
                                currentLocationFilter = it.filter

                            else -> Unit
                        }
                    }
                    .filter { it is HousekeepingTasksIntent.FilterItemsByLocation || it is HousekeepingTasksIntent.Reload },
            ).transformLatest {
                // Reload, filter and floor changes re-subscribe with the current filter.
                // transformLatest cancels the previous database flow, so only the newest source
                // emits.
                emitAll(taskResultsFromDb(currentLocationFilter))
            },
            intents
                .onEach {
                    // Reload also reaches the first pipeline: there it restarts the database flow,
                    // and here it forces a backend sync.
                    when (it) {
                        is HousekeepingTasksIntent.Reload -> mapContextVm.syncFromBackend(ForceRefreshFields.default())
                        is HousekeepingTasksIntent.SelectItem -> {
                            // If the task's roomGroupId is not in the project's map, nothing is
                            // selected.
                            roomGroups()[it.task.roomGroupId]?.let { roomGroup ->
                                mapContextVm.select(Selection.RoomGroup(roomGroup))
                            }
                        }

                        is HousekeepingTasksIntent.ToggleLockRoom -> {
                            val task = it.task
                            // Example: NotCleaned becomes DoNotDisturb, the next toggle gives
                            // Accepted, then DoNotDisturb again; a Cleaned status stays the same
                            // but is still written to the repo.
                            val newCleaningStatus: CleaningStatus = when (task.cleaningStatus) {
                                CleaningStatus.NotCleaned, CleaningStatus.Accepted -> CleaningStatus.DoNotDisturb
                                CleaningStatus.DoNotDisturb -> CleaningStatus.Accepted
                                is CleaningStatus.Cleaned -> task.cleaningStatus
                            }
                            housekeepingTaskRepo.updateCleaningStatus(projectId, task.id, newCleaningStatus)
                        }

                        is HousekeepingTasksIntent.LocateItem ->
                            roomGroups()[it.task.roomGroupId]?.let { roomGroup ->
                                mapContextVm.locateRoomGroup(roomGroup)
                            }

                        else -> Unit
                    }
                }.swallow(),
        )
    }

    private suspend fun roomGroups() = mapContextVm.project().roomGroupsMap

    /**
     * Floor queries tasks for the current floor, Project queries all tasks, and each emitted list
     * is wrapped in a Tasks state.
     */
    private fun taskResultsFromDb(locationFilter: LocationFilter): Flow<HousekeepingTasksState.Tasks> =
        when (locationFilter) {
            LocationFilter.Floor -> mapContextVm.housekeepingTasksForBpAndFloor()
            LocationFilter.Project -> mapContextVm.housekeepingTasks()
        }.map(HousekeepingTasksState::Tasks)
}
