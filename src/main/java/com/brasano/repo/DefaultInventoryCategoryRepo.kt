/*
 * Read-only inventory category access. Each call is passed straight to InventoryCategoryDao: all
 * categories, those for a room type string, or those for one building element.
 */
package com.brasano.repo

import com.brasano.core.model.project.InventoryCategory
import com.brasano.db.dao.InventoryCategoryDao

internal class DefaultInventoryCategoryRepo(
    private val dao: InventoryCategoryDao,
) : InventoryCategoryRepo {

    override suspend fun findAll(): List<InventoryCategory> = dao.findAll()

    override suspend fun findForRoomType(roomType: String): List<InventoryCategory> =
        dao.findForRoomType(roomType)

    override suspend fun findInventoryForBuildingElement(buildingElementId: String): List<InventoryCategory> =
        dao.findInventoryForBuildingElement(buildingElementId)
}
