package com.brasano.mapview.internal

import com.brasano.mapview.MapMarker

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Renders a list of labels based on the specified [markers]
 */
internal suspend fun MapView.renderMarkerLabels(
    markers: Iterable<MapMarker>
) = coroutineScope {
    // One async child per marker; awaitAll keeps input order and rethrows the first failure.
    markers.map { marker ->
        async {
            renderCircleLabel(marker as MapMarker.Circle)
        }
    }.awaitAll()
}
