/*
 * Converts Confirm intents from source into Confirm states via ConfirmFlowCollector. The three
 * BooleanRef flags are held by reference, so any change to them before an intent arrives is seen
 * when that intent is mapped.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConfirmFlow(
    private val source: Flow<HousekeepingTaskIntent.Confirm>,
    private val task: HousekeepingTask,
    private val sanitized: Ref.BooleanRef,
    private val ventilated: Ref.BooleanRef,
    private val allChecked: Ref.BooleanRef,
) : Flow<HousekeepingTaskState.Confirm> {

    override suspend fun collect(
        collector: FlowCollector<HousekeepingTaskState.Confirm>
    ) = source.collect(
        ConfirmFlowCollector(
            collector,
            task,
            sanitized,
            ventilated,
            allChecked
        )
    )

}
