/*
 * Immutable snapshot of one room group's housekeeping and sync state in a project.
 */
package com.brasano.core.model.hotel

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.HotelRoomStatus
import org.threeten.bp.LocalDateTime

data class HousekeepingTask(
    val projectId: String,
    val roomGroupId: String,
    val roomGroupNumber: String?,
    val roomGroupStatus: HotelRoomStatus,
    val cleaningStatus: CleaningStatus,
    val info: String?,
    val sanitizedTime: LocalDateTime?,
    val ventilatedTime: LocalDateTime?,
    val syncState: SyncState,
) {
    /**
     * These body properties are computed once at construction and left out of the data class's
     * equals, hashCode and toString. For example, project p1 and room group r7 give p1_r7.
     */
    val id = "${projectId}_${roomGroupId}"
    /**
     * True once any sanitized time is set, whatever its value.
     */
    val isSanitized = sanitizedTime != null
    val isVentilated = ventilatedTime != null
}
