/*
 * Hands company syncing for one project to the service and returns its company list, which may be
 * null, with the sync result.
 */
package com.brasano.sync

import com.brasano.core.model.project.Company

private suspend fun companiesResult(service: DefaultSyncService, projectId: String, forceRefreshCompanies: Boolean): Pair<List<Company>?, SyncResult> {
    return service.syncCompanies(projectId = projectId, forceRefresh = forceRefreshCompanies)
}
