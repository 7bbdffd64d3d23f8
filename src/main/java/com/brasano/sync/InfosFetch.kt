/*
 * Fetches a project's info issues from the backend and maps each one to an Issue of type Info, but
 * only in the Construction flavor.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.toModel
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.util.dataOrNull

internal class InfosFetch (
    private val syncService: DefaultSyncService,
    private val projectId: String
) {

    suspend fun fetch(): List<Issue>? {
        // Any other flavor gets an empty list rather than null, without calling the backend.
        if (syncService.config.flavor != AppFlavor.Construction) {
            return listOf()
        }
        val infosDtos = syncService.backendApiService.readInfos(projectId)
            .dataOrNull() ?: return null
        val infos = infosDtos.mapNotNull {
            it.toModel(IssueType.Info)
        }
        return infos
    }

}
