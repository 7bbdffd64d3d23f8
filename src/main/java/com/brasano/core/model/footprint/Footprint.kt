/*
 * Immutable record placing a rectangle on one numbered page of an optional file, for a project's
 * building part and floor.
 */
package com.brasano.core.model.footprint

import com.brasano.core.model.Rectangle

data class Footprint(
    val id: String,
    val projectId: String,
    val buildingPartId: String,
    val floorId: String,
    val fileId: String?,
    val pageNum: Int,
    val pageWidth: Double,
    val pageHeight: Double,
    val rectangle: Rectangle,
    val rotation: Int,
)
