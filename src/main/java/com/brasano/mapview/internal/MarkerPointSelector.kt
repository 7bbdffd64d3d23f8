/*
 * Function object that yields a marker's point, read directly from the marker.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapMarker
import com.brasano.mapview.PointD

internal object MarkerPointSelector : (MapMarker) -> PointD {

    override fun invoke(marker: MapMarker): PointD {
        return marker.point
    }
}
