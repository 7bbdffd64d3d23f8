/*
 * Reads inventory categories from the default Realm and returns them as models. Each method
 * switches to the main dispatcher, opens a Realm instance that use closes after the block, runs
 * its queries and maps the entities to models before the instance closes.
 * findInventoryForBuildingElement combines three queries: it looks up the element, lists the
 * categories for its type, and flags the categories that the element's defect issues point to.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.IssueType
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.InventoryCategoryEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.suspendingFindAll
import com.brasano.db.realm.suspendingFindFirst
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RealmInventoryCategoryDao : InventoryCategoryDao {
    /**
     * The mapping happens inside use because the entities can only be read while the instance is
     * open; the returned models stay usable after it closes.
     */
    override suspend fun findAll(): List<InventoryCategory> = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.where<InventoryCategoryEntity>()
                .suspendingFindAll()
                .map { it.toModel() }
        }
    }

    /**
     * Categories match only when listRoomType equals roomType exactly; when none match, the result
     * is an empty list.
     */
    override suspend fun findForRoomType(roomType: String): List<InventoryCategory> = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.where<InventoryCategoryEntity>()
                .equalTo("listRoomType", roomType)
                .suspendingFindAll()
                .map { it.toModel() }
        }
    }

    override suspend fun findInventoryForBuildingElement(buildingElementId: String): List<InventoryCategory> =
        withContext(Dispatchers.Main) {
            // An unknown id returns an empty list early, and use still closes the instance.
            Realm.getDefaultInstance().use { realm ->
                val buildingElement = realm.where<BuildingElementEntity>()
                    .equalTo("id", buildingElementId)
                    .suspendingFindFirst() ?: return@withContext emptyList()
                // The element's type is matched against listRoomType, and the results keep their
                // sort by order.
                val inventoryForType = realm.where<InventoryCategoryEntity>()
                    .equalTo("listRoomType", buildingElement.type)
                    .sort("order")
                    .suspendingFindAll()
                // Only issues whose typeStr equals the Defect enum name count.
                val defects = realm.where<IssueEntity>()
                    .equalTo("buildingElementId", buildingElementId)
                    .equalTo("typeStr", IssueType.Defect.name)
                    .suspendingFindAll()
                // Categories that have at least one defect on this building element
                val usedCategories = defects.mapNotNull { it.inventoryCategory?.id }.toSet()
                // For example, defects on categories A, A and C give the set {A, C}, so A and C
                // map with true and B maps with false.
                inventoryForType.map { it.toModel(usedCategories.contains(it.id)) }
            }
        }
}
