/*
 * Rewrites locally created issues with the backend id and number returned for each one, all within
 * one awaited Realm write transaction run from DefaultSyncService. Each backend result is paired
 * by position with a local issue. Every entity with the local id is deleted, and the issue is then
 * inserted again as Unchanged, with its building element, company and inventory category linked.
 * Its photos are then renamed through imageRepo. If no building element is stored for an issue,
 * the non-null assertion throws.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.shared.IssueUpdateResultDto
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
import kotlin.io.use

internal suspend fun DefaultSyncService.mergeIssuesLocallyRealmTransaction(
    projectId: String,
    backendIssues: List<IssueUpdateResultDto>,
    localIssues: List<Issue>
) {
    // The photo rename runs inside the transaction block, so an exception from it stops the loop
    // before the remaining pairs.
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { realm ->
            backendIssues.zip(localIssues) { backendIssue, localIssue ->
                // Delete issue entities for local id
                realm.where(IssueEntity::class.java).equalTo(Entity.id, localIssue.id).findAll()
                    .deleteAllFromRealm()

                // Find building element entity
                val buildingElementEntity =
                    realm.where(BuildingElementEntity::class.java).equalTo(Entity.id, localIssue.buildingElementId).findFirst()!!

                // Find company entity
                val companyEntity = if(localIssue.assignedCompanyId == null)
                    // With no assigned company there is no link; otherwise the company is matched
                    // by the element's project and the company id, and it can still be null if
                    // none is found.
                    null
                else
                    realm.where(CompanyEntity::class.java).equalTo("projectId", buildingElementEntity.projectId)
                        .equalTo("companyId", localIssue.assignedCompanyId).findFirst()

                // Find inventory category entity
                val inventoryCategoryEntity = if(localIssue.inventoryCategoryId == null)
                    // The same rule applies here: a null category id gives no link, and an id with
                    // no match also gives null.
                    null
                else
                    realm.where(InventoryCategoryEntity::class.java).equalTo(Entity.id, localIssue.inventoryCategoryId).findFirst()

                // Insert or update the issue under its backend id
                realm.insertOrUpdate(
                    localIssue
                        .copy(
                            backendId = backendIssue.id,
                            number = backendIssue.number,
                            syncState = SyncState.Unchanged
                        ).toEntity(buildingElementEntity, companyEntity, inventoryCategoryEntity)
                )

                // Rename photos
                imageRepo.rename(projectId, localIssue, "${localIssue.type}_${backendIssue.id}")
            }
        }
    }
}
