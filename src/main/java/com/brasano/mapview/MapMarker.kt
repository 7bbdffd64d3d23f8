/*
 * Models the two marker kinds a map can show: icons drawn from a vector drawable, and filled
 * circles with optional text. Both share an id, an optional space id, a position and a selectable
 * flag, and each instance gets a fresh random UUID when no id is given.
 */
package com.brasano.mapview

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import java.util.UUID

sealed class MapMarker {
    abstract val id: String
    abstract val spaceId: String?
    abstract val point: PointD
    abstract val selectable: Boolean
    /**
     * Each subclass returns its own type through the data-class copy, so id and styling stay
     * unchanged.
     */
    abstract fun withPoint(point: PointD): MapMarker
    data class Icon(
        override val id: String = UUID.randomUUID().toString(),
        override val spaceId: String?,
        override val point: PointD,
        override val selectable: Boolean = true,
        @DrawableRes val vectorDrawableRes: Int,
        @ColorInt val fillColor: Int?,
        @ColorInt val borderColor: Int?
    ) : MapMarker() {
        override fun withPoint(point: PointD): Icon {
            return copy(point = point)
        }
    }
    data class Circle(
        override val id: String = UUID.randomUUID().toString(),
        override val spaceId: String?,
        override val point: PointD,
        override val selectable: Boolean = true,
        @ColorInt val fillColor: Int,
        @ColorInt val borderColor: Int?,
        val text: String?,
        @ColorInt val textColor: Int?
    ) : MapMarker() {
        override fun withPoint(point: PointD): Circle {
            return copy(point = point)
        }
    }
}
