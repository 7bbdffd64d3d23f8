/*
 * Hands syncing of the user's own companies for a project to the service.
 */
package com.brasano.sync

private suspend fun userCompaniesResult(service: DefaultSyncService, projectId: String, forceRefreshCompanies: Boolean): SyncResult {
    return service.syncUserCompanies(projectId = projectId, forceRefresh = forceRefreshCompanies)
}
