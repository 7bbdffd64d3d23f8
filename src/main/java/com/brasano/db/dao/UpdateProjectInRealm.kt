/*
 * Brings one project's stored companies, inventory categories and building elements in line with
 * an incoming Project model, all inside one awaited Realm transaction. Stored children whose keys
 * are missing from the model are deleted first, and then the whole project is written back with
 * insertOrUpdate. Building elements that have local changes are never deleted here. Their stored
 * versions are reloaded and handed to toEntity along with the model.
 */
package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Project
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.InventoryCategoryEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import timber.log.Timber
import kotlin.io.use

suspend fun updateProjectInRealm(project: Project) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { transactionRealm ->
            val companies = project.companies.groupBy { it.companyId }
            val inventoryCategories = project.inventoryCategories.groupBy { it.backendId }
            val buildingElements = project.buildingElementsMap

            // Delete objects removed
            val allCompanies = transactionRealm.where<CompanyEntity>().equalTo("projectId", project.id).findAll()
            val allInventoryCategories = transactionRealm.where<InventoryCategoryEntity>()
                .equalTo("projectId", project.id)
                .findAll()
            val allBuildingElements = transactionRealm.where<BuildingElementEntity>().equalTo("projectId", project.id).findAll()

            // Companies are matched by companyId. For example, if the model holds A and B while
            // Realm holds A, B and C, only C is removed.
            val companiesToRemove = allCompanies.filter { companies.containsKey(it.companyId).not() }
            val inventoryCategoriesToRemove = allInventoryCategories.filter { inventoryCategories.containsKey(it.backendId).not() }
            // Only Unchanged elements can be removed, so an element edited locally but missing
            // from buildingElementsMap survives this pass.
            val buildingElementsToRemove = allBuildingElements.filter { it.syncState == SyncState.Unchanged && buildingElements.containsKey(it.id).not() }

            // The log messages, including their size interpolation, are built only when a Timber
            // tree is planted.
            if (Timber.treeCount() > 0) {
                Timber.v("Companies to delete: ${companiesToRemove.size}")
            }
            if (Timber.treeCount() > 0) {
                Timber.v("Inventory categories to delete: ${inventoryCategoriesToRemove.size}")
            }
            if (Timber.treeCount() > 0) {
                Timber.v("Building elements to delete: ${buildingElementsToRemove.size}")
            }

            companiesToRemove.forEach { it.deleteFromRealm() }
            inventoryCategoriesToRemove.forEach { it.deleteFromRealm() }
            buildingElementsToRemove.forEach { it.deleteFromRealm() }

            // Building elements with local changes keep the state stored in the database
            val dbBuildingElements = transactionRealm.where<BuildingElementEntity>()
                .equalTo("projectId", project.id)
                .notEqualTo("syncStateStr", SyncState.Unchanged.name)
                .findAll()
                .map { it.toModel() }

            // This runs after the deletions because insertOrUpdate only adds or overwrites and
            // never removes stale children.
            transactionRealm.insertOrUpdate(project.toEntity(dbBuildingElements))
        }
    }
}
