/*
 * Reads the hotel room statuses of one project through the sync service's backend API and returns
 * the DTOs unchanged.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.shared.HotelRoomStatusDto
import com.brasano.util.dataOrNull

internal class HotelRoomStatusFetch (
    private val syncService: DefaultSyncService,
    private val projectId: String
) {

    suspend fun fetch(): List<HotelRoomStatusDto>? {
        val statusesResource = syncService.backendApiService.readHotelRoomStatus(projectId)
        // Returns null when dataOrNull gives null.
        val statuses = statusesResource.dataOrNull() ?: return null
        return statuses
    }

}
