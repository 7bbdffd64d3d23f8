/*
 * Turns a resolved click into one intent on the map view's intent flow. A hit marker takes
 * priority over a hit space, and a plain point touch is the fallback.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapIntent
import com.brasano.mapview.MapMarker
import com.brasano.mapview.MapSpace
import com.brasano.mapview.PointF
import com.brasano.mapview.toPointD

internal class HandleClickAction(
    private val selectedMarker: MapMarker?,
    private val mapView: MapView,
    private val selectedSpace: MapSpace?,
    private val mappedClickPoint: PointF
) {
    suspend operator fun invoke() {
        if (selectedMarker != null) {
            mapView._intents.emit(MapIntent.MarkerSelected(selectedMarker))
        } else if (selectedSpace != null) {
            // The space intent carries the click point in double precision along with the space.
            mapView._intents.emit(MapIntent.SpaceSelected(mappedClickPoint.toPointD(), selectedSpace))
        } else {
            mapView._intents.emit(MapIntent.PointTouched(mappedClickPoint.toPointD()))
        }
    }
}
