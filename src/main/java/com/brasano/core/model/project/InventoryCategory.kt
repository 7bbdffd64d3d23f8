/*
 * Holds one project inventory category; id joins both ids, so project P1 with backend id 7 gives
 * P1_7.
 */
package com.brasano.core.model.project

data class InventoryCategory(
        val projectId: String,
        val backendId: String,
        val name: String,
        val order: Int?,
        val listId: String,
        val listRoomType: String,
        val defective: Boolean,
) {
    val id = "${projectId}_$backendId"
}
