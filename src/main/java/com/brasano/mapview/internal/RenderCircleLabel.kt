/*
 * Renders the label for one circle marker through the map view.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapMarker

internal class RenderCircleLabel(
    private val item: Any,
    private val mapView: MapView
) {
    suspend operator fun invoke(): MapCanvasState.Label {
        // The cast throws for any item that is not a circle.
        return mapView.renderCircleLabel(item as MapMarker.Circle)
    }
}
