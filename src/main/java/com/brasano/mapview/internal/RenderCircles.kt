/*
 * Renders all circle markers concurrently in the caller's scope and returns them in input order.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapMarker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class RenderCircles(
    private val items: Iterable<Any?>,
    private val mapView: MapView
) {
    suspend operator fun CoroutineScope.invoke(): List<MapCanvasState.Circle> {
        return items.map {
            // A null or non-circle item makes its child fail, which fails awaitAll.
            async { mapView.renderCircle(it as MapMarker.Circle) }
        }.awaitAll()
    }
}
