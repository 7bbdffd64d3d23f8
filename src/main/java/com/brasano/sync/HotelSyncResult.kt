/*
 * Forwards a hotel data sync for one project and device to the service, passing the refresh flag
 * through.
 */
package com.brasano.sync

private suspend fun hotelSyncResult(
    service: DefaultSyncService,
    projectId: String,
    deviceId: String,
    forceRefreshHotelData: Boolean
): SyncResult {
    return service.syncHotelData(
        projectId = projectId,
        deviceId = deviceId,
        forceRefresh = forceRefreshHotelData
    )
}
