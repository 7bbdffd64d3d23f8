/*
 * Loads every issue of one project that is marked Updated from the default Realm and maps each to
 * the Issue model, dropping null results.
 */
package com.brasano.sync

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.suspendingFindAll

import io.realm.Realm

internal suspend fun findUpdatedIssues(
    projectId: String
): List<Issue> {
    // use closes the Realm once the mapped list is built.
    return Realm.getDefaultInstance().use { realm ->
        val queryUpdatedIssues = realm.where(IssueEntity::class.java)
            .equalTo(IssueEntity::syncStateStr.name, SyncState.Updated.name)
            .equalTo(IssueEntity::buildingElement.name + "." +
                    BuildingElementEntity::projectId.name, projectId)
        val updatedIssues = queryUpdatedIssues.suspendingFindAll().mapNotNull {
            it.toModel()
        }
        updatedIssues
    }
}
