/*
 * Loads the issues of one project from the default Realm that are marked Created and whose
 * building element is not itself still Created. Each entity is mapped to the Issue model, and
 * entities that map to null are dropped.
 */
package com.brasano.sync

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.suspendingFindAll

import io.realm.Realm

internal suspend fun findCreatedIssues(
    projectId: String
): List<Issue> {
    // use closes the Realm after the block, so the results are mapped to models inside it.
    return Realm.getDefaultInstance().use { realm ->
        val queryUpdatedIssues= realm.where(IssueEntity::class.java)
            .equalTo(IssueEntity::syncStateStr.name, SyncState.Created.name)
            // skip issues whose building element has not reached the backend yet
            .notEqualTo(IssueEntity::buildingElement.name + "." +
                    BuildingElementEntity::syncStateStr.name, SyncState.Created.name)
            .equalTo(IssueEntity::buildingElement.name + "." +
                    BuildingElementEntity::projectId.name, projectId)
        val createdIssues = queryUpdatedIssues.suspendingFindAll().mapNotNull {
            it.toModel()
        }
        createdIssues
    }
}
