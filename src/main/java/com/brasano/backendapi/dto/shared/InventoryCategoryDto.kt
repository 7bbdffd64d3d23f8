/*
 * Gson model of an inventory category, renaming the JSON keys item_order, list_id and typ; only
 * text is mutable.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class InventoryCategoryDto(
    val id: String?,
    var text: String?,
    @SerializedName("item_order")
    val order: String?,
    @SerializedName("list_id")
    val listId: String?,
    @SerializedName("typ")
    val listRoomType: String?,
)
