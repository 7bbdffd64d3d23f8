package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.InventoryCategoryEntity
import com.brasano.db.mapper.toEntity
import io.realm.Realm
import io.realm.kotlin.where

/**
 * Stores a locally created issue, linked to its building element, company and inventory category;
 * runs inside the caller's transaction.
 */
internal fun insertIssue(realm: Realm, issue: Issue) {
    // If the building element is missing, the transaction ends and nothing is written,
    // with no error.
    val buildingElementEntity = realm.where<BuildingElementEntity>()
        .equalTo(Entity.id, issue.buildingElementId)
        .findFirst()
        ?: return

    // Companies are matched within the building element's project, so the same
    // companyId in another project is never linked. CompanyEntity must have a field
    // named like BuildingElementEntity.projectId. A null id or no match leaves the
    // issue with no company.
    val companyEntity = issue.assignedCompanyId
        ?.let {
            realm.where<CompanyEntity>()
                .equalTo(BuildingElementEntity::projectId.name, buildingElementEntity.projectId)
                .equalTo(CompanyEntity::companyId.name, it)
        }
        ?.findFirst()

    // A null id or unknown category gives a null category.
    val inventoryCategoryEntity = issue.inventoryCategoryId
        ?.let {
            realm.where<InventoryCategoryEntity>()
                .equalTo(Entity.id, it)
        }
        ?.findFirst()

    val issueEntity = issue.toEntity(buildingElementEntity, companyEntity, inventoryCategoryEntity)
    issueEntity.syncState = SyncState.Created
    // insertOrUpdate replaces any stored issue with the same primary key.
    realm.insertOrUpdate(issueEntity)
}
