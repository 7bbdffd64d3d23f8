/*
 * Defines the sync operations. Each one suspends, and every one except the image trigger returns a
 * SyncResult that callers can merge with plus. Pushes to the backend take a project id, and pulls
 * take either a project id or a refresh flag.
 */
package com.brasano.sync

interface SyncService {
    suspend fun syncToBackend(projectId: String): SyncResult

    /**
     * When a caller omits forceRefresh, ForceRefreshFields.default() is evaluated again on each
     * such call.
     */
    suspend fun syncFromBackend(projectId: String, forceRefresh: ForceRefreshFields = ForceRefreshFields.default()): SyncResult

    /**
     * Returns Unit, so this trigger gives callers no SyncResult to merge.
     */
    suspend fun triggerSyncImagesFromBackend(projectId: String)

    /**
     * Kotlin lets implementations inherit these false defaults but not redeclare them.
     */
    suspend fun syncAllInfosFromBackend(forceRefresh: Boolean = false): SyncResult

    suspend fun syncHotelDataToBackend(projectId: String): SyncResult

    suspend fun syncInfoProjectInfosFromBackend(forceRefresh: Boolean = false): SyncResult

    suspend fun syncQualityProjectInfosFromBackend(forceRefresh: Boolean = false): SyncResult

    suspend fun syncHousekeepingProjectInfosFromBackend(forceRefresh: Boolean = false): SyncResult

    suspend fun syncTodoProjectInfosFromBackend(forceRefresh: Boolean = false): SyncResult

    suspend fun syncElementCreatorProjectInfosFromBackend(forceRefresh: Boolean = false): SyncResult
}
