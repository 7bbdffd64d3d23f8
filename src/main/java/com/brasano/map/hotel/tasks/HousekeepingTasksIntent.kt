/*
 * Requests handled by the housekeeping tasks screen: reload the list, select a task, toggle its
 * room lock, locate it, or filter the list by location.
 */
package com.brasano.map.hotel.tasks

import com.brasano.core.model.hotel.HousekeepingTask

internal sealed class HousekeepingTasksIntent {
    internal object Reload : HousekeepingTasksIntent()
    internal class SelectItem(val task: HousekeepingTask) : HousekeepingTasksIntent()
    internal class ToggleLockRoom(val task: HousekeepingTask) : HousekeepingTasksIntent()
    internal class LocateItem(val task: HousekeepingTask) : HousekeepingTasksIntent()
    internal class FilterItemsByLocation(val filter: LocationFilter) : HousekeepingTasksIntent()
}
