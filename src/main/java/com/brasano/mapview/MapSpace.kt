/*
 * Describes one map space as a ring outline with a z-index, colors and an optional label, with a
 * random UUID as the default id.
 */
package com.brasano.mapview

import androidx.annotation.ColorInt
import java.util.UUID

data class MapSpace(
    val id: String = UUID.randomUUID().toString(),
    val bounds: LinearRing,
    val zIndex: Int,
    @ColorInt val borderColor: Int,
    @ColorInt val fillColor: Int,
    val label: String?=null,
    @ColorInt val labelColor: Int?=null,
)
