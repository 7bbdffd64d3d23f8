/*
 * Declares suspending reads of InventoryCategory lists: all of them, those for one building
 * element, or those for one room type.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.InventoryCategory

interface InventoryCategoryDao {

    suspend fun findAll(): List<InventoryCategory>

    suspend fun findInventoryForBuildingElement(buildingElementId: String): List<InventoryCategory>

    suspend fun findForRoomType(roomType: String): List<InventoryCategory>

}
