/*
 * Merges a downloaded issue list for one project into Realm in one awaited transaction while
 * keeping local edits. Only stored issues in sync state Unchanged are deleted when their id is
 * missing from the list. Issues in any other sync state are collected first and skipped during the
 * update, so pending local changes survive. Each incoming issue is linked to the building element,
 * optional company and optional inventory category found on the device. An issue whose building
 * element is not stored is dropped.
 */
package com.brasano.sync

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.InventoryCategoryEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import timber.log.Timber

suspend fun persistIssues(issues: List<Issue>, projectId: String) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { realm ->
            val idToIssue = issues.associateBy { it.id }
            // The project filter follows the issue's building element link, because the query
            // matches on the element's projectId field.
            val currentlyPersistedIssues = realm.where<IssueEntity>()
                .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::projectId.name, projectId)
                .equalTo("syncStateStr", SyncState.Unchanged.name)
                .findAll()

            // delete persisted issues which not in issues
            val toDelete = currentlyPersistedIssues.filter { it.id !in idToIssue }
            if (Timber.treeCount() > 0)
                Timber.v("Removed issues: ${toDelete.map { it.id }}")

            // ids of issues of which the sync state is not unchanged (e.g. they were changed locally)
            val notUploadedLocalIssueNames = realm
                                        .where<IssueEntity>()
                                        .equalTo(IssueEntity::buildingElement.name + "." + BuildingElementEntity::projectId.name, projectId)
                                        .notEqualTo("syncStateStr", SyncState.Unchanged.name)
                                        .findAll()
                                        .associateBy { it.id }

            // Example: stored Unchanged A and B, incoming A and C: B is deleted and A is
            // overwritten. C is inserted unless it is changed locally or its element is missing.
            toDelete.forEach { it.deleteFromRealm() }

            // create/update issues from payload
            issues.forEach { issue ->
                // do not update issues which were changed locally
                if (issue.id in notUploadedLocalIssueNames)
                    return@forEach

                // can be null if building element doesn't exist on device
                val buildingElementEntity = realm.where<BuildingElementEntity>()
                    .equalTo(Entity.id, issue.buildingElementId)
                    .findFirst() ?: return@forEach

                // The company lookup is scoped to the project by companyId. A missing id or no
                // match yields null, which is passed on to toEntity.
                val assignedCompany = issue.assignedCompanyId?.let { assignedCompanyId ->
                    realm.where<CompanyEntity>()
                        .equalTo("projectId", projectId)
                        .equalTo("companyId", assignedCompanyId)
                        .findFirst()
                }

                val inventoryCategory = issue.inventoryCategoryId?.let { inventoryCategoryId ->
                    realm.where<InventoryCategoryEntity>().equalTo(Entity.id, inventoryCategoryId).findFirst()
                }
                realm.insertOrUpdate(issue.toEntity(buildingElementEntity, assignedCompany, inventoryCategory))
            }
        }
    }
}
