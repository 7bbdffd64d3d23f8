/*
 * Screen state: either still loading, or a loaded list of housekeeping tasks, possibly empty.
 */
package com.brasano.map.hotel.tasks

import com.brasano.core.model.hotel.HousekeepingTask

internal sealed class HousekeepingTasksState {
    internal object Loading : HousekeepingTasksState()
    internal class Tasks(
        val values: List<HousekeepingTask>
    ) : HousekeepingTasksState()
}
