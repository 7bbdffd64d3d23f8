/*
 * One-shot suspend lookups of inventory categories by building element, by room type, or all of
 * them, each returning a plain list.
 */
package com.brasano.repo

import com.brasano.core.model.project.InventoryCategory

interface InventoryCategoryRepo {
    suspend fun findInventoryForBuildingElement(buildingElementId: String): List<InventoryCategory>
    suspend fun findForRoomType(roomType: String): List<InventoryCategory>
    suspend fun findAll(): List<InventoryCategory>
}
