/*
 * Places a map area on one page of a document, with the page's size and the map's position, size
 * and rotation, which Gson reads from snake_case keys.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

/**
 * The mapRotation field also accepts the camelCase key mapRotation. pageNum and mapRotation are
 * integers, while every size and position stays a string.
 */
data class FootprintDto (
    @SerializedName("mpid") val id: String?,
    @SerializedName("part_id") val buildingPartId: String?,
    @SerializedName("storey_id") val floorId: String?,
    @SerializedName("doc_id") val fileId: String?,
    @SerializedName("page_no") val pageNum: Int?,
    @SerializedName("page_width") val pageWidth: String?,
    @SerializedName("page_height") val pageHeight: String?,
    @SerializedName("map_x") val mapX: String?,
    @SerializedName("map_y") val mapY: String?,
    @SerializedName("map_width") val mapWidth: String?,
    @SerializedName("map_height") val mapHeight: String?,
    @SerializedName(value = "map_rotation", alternate = ["mapRotation"]) val mapRotation: Int?,
)
