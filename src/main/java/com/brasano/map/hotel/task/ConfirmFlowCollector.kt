/*
 * Maps each Confirm intent to one Confirm state: Cancel and Save map to their state counterparts,
 * and any other intent yields confirmData for the task and the three flags.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

class ConfirmFlowCollector(
    private val downstream: FlowCollector<HousekeepingTaskState.Confirm>,
    private val task: HousekeepingTask,
    private val sanitized: Ref.BooleanRef,
    private val ventilated: Ref.BooleanRef,
    private val allChecked: Ref.BooleanRef,
) : FlowCollector<HousekeepingTaskIntent.Confirm> {

    override suspend fun emit(value: HousekeepingTaskIntent.Confirm) {
        // confirmData gets the ref objects, not copied booleans, so any read of them sees the
        // flags as they stand when this intent arrives.
        downstream.emit(
            when (value) {
                HousekeepingTaskIntent.Confirm.Cancel ->
                    HousekeepingTaskState.Confirm.Cancel
                HousekeepingTaskIntent.Confirm.Save ->
                    HousekeepingTaskState.Confirm.Save
                else ->
                    confirmData(
                        task = task,
                        sanitized = sanitized,
                        ventilated = ventilated,
                        allChecked = allChecked
                    )
            }
        )
    }
}
