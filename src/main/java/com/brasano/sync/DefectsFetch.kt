/*
 * Reads a project's defects from the backend and maps each DTO to an Issue of type Defect.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.toModel
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.util.dataOrNull

internal class DefectsFetch (
    private val syncService: DefaultSyncService,
    private val projectId: String
) {

    suspend fun fetch(): List<Issue>? {
        // Returns null when dataOrNull gives null. DTOs that map to null are left out.
        val defectsDtos = syncService.backendApiService.readDefects(projectId)
            .dataOrNull() ?: return null
        val defects = defectsDtos.mapNotNull {
            it.toModel(IssueType.Defect)
        }
        return defects
    }

}
