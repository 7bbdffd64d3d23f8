/*
 * A sealed set of map interactions, each exposing a point. A marker selection takes the marker's
 * own point.
 */
package com.brasano.mapview

sealed class MapIntent {
    abstract val point: PointD

    data class PointTouched(override val point: PointD) : MapIntent()
    data class SpaceSelected(override val point: PointD, val space: MapSpace) : MapIntent()
    data class MarkerSelected(val marker: MapMarker) : MapIntent() {
        override val point = marker.point
    }
}
