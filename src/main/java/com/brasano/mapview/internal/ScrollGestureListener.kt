/*
 * Pans the canvas matrix by scroll distances, but only when no zoom is in progress and the mode
 * allows zooming and panning.
 */
package com.brasano.mapview.internal

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

internal class ScrollGestureListener(
    private val zooming: Ref.BooleanRef,
    private val mapView: MapView
) : GestureDetector.SimpleOnGestureListener() {

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (!zooming.element && mapView.mode.canZoomPan) {
            mapView.canvasState.forgetPreviousPosition()
            // Distances are previous minus current, so negating them moves the content with the
            // finger: a 10px drag left shifts it by -10.
            mapView.canvasState.matrix.postTranslate(-distanceX, -distanceY)
            mapView.invalidate()
            return true
        }
        return false
    }
}
