/*
 * Starts space, marker and PDF rendering as separate coroutines in the caller's scope, skips any
 * null list, and returns without waiting for them.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapMarker
import com.brasano.mapview.MapPdf
import com.brasano.mapview.MapSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RenderTask(
    private val spaces: List<MapSpace>?,
    private val markers: List<MapMarker>?,
    private val pdfs: List<MapPdf>?,
    private val mapView: MapView
) {

    // Only the PDF rendering job is handed back to the caller.
    suspend operator fun CoroutineScope.invoke(): Job? {
        var pdfsJob: Job? = null

        spaces?.let { p -> this.launch { mapView.renderSpaces(p) } }
        markers?.let { p -> this.launch { mapView.renderMarkers(p) } }
        // The caller can join or cancel this job, while the space and marker jobs stay tied only
        // to the scope.
        pdfs?.let { p ->
            pdfsJob = this.launch {
                mapView.renderPdfs(p)
            }
        }

        // Null when no PDF list was given.
        return pdfsJob
    }
}
