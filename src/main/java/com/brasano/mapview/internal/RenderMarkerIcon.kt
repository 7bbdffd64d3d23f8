package com.brasano.mapview.internal

import com.brasano.mapview.MapMarker

/**
 * Renders an icon based on the specified [marker]
 */
internal suspend fun MapView.renderMarkerIcon(marker: MapMarker): MapCanvasState.Icon {
    // Throws ClassCastException unless the marker is a MapMarker.Icon.
    return renderIcon(marker as MapMarker.Icon)
}
