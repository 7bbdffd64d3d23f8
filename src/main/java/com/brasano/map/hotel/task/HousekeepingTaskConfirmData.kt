package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Seeds the flags from the task, then emits the initial confirm state.
internal suspend fun collectConfirmData(
    collector: FlowCollector<HousekeepingTaskState.Confirm>,
    task: HousekeepingTask,
    sanitized: Ref.BooleanRef,
    ventilated: Ref.BooleanRef,
    allChecked: Ref.BooleanRef,
    buildData: (HousekeepingTask, Ref.BooleanRef, Ref.BooleanRef, Ref.BooleanRef) -> HousekeepingTaskState.Confirm.Data,
) {
    // Overwrites earlier toggles on each run; allChecked keeps its prior value.
    sanitized.element = task.isSanitized
    ventilated.element = task.isVentilated
    // buildData gets the same holders, so it sees the seeded values.
    val data = buildData(task, sanitized, ventilated, allChecked)
    collector.emit(data)
}

// The confirm state with the flags' current values.
internal fun confirmData(
    task: HousekeepingTask,
    sanitized: Ref.BooleanRef,
    ventilated: Ref.BooleanRef,
    allChecked: Ref.BooleanRef,
) = HousekeepingTaskState.Confirm.Data(task, sanitized.element, ventilated.element, allChecked.element)
