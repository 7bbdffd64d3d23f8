package com.brasano.mapview.internal

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

import com.brasano.mapview.PointD
import com.brasano.mapview.RectD
import com.brasano.resources.dp

/* Dp */

internal val SPACE_STROKE_BASE_WIDTH = 2f.dp

internal val MARKER_STROKE_BASE_WIDTH = 8f.dp

internal val MARKER_LABEL_TEXT_SIZE = 14f.dp

internal val CIRCLE_RADIUS = 10f.dp

internal val ICON_WIDTH = 27f.dp

internal val ACTION_DOWN_MOVE_TOLERANCE = 15.dp

internal val CLICK_PRECISION_TOLERANCE = 20.dp

/* Gesture detectors */

internal fun scrollGestureDetector(context: Context, listener: (e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) -> Boolean): GestureDetector {
    // Only scrolling is forwarded; other gestures keep SimpleOnGestureListener's defaults.
    return GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return listener(e1, e2, distanceX, distanceY)
        }
    })
}

/* Boundaries */

internal fun boundaries(points: List<PointD>): RectD {
    // Throws IllegalArgumentException for an empty list.
    require(points.isNotEmpty())

    var leftBoundary = points.first().x
    var topBoundary = points.first().y
    var rightBoundary = leftBoundary
    var bottomBoundary = topBoundary

    // Seeded from the first point, so a single point gives a zero-size rect.
    points.subList(1, points.size).forEach { point ->
        if (point.x < leftBoundary) leftBoundary = point.x
        if (point.x > rightBoundary) rightBoundary = point.x

        // Y grows upward here: top takes the largest y, bottom the smallest.
        if (point.y < bottomBoundary) bottomBoundary = point.y
        if (point.y > topBoundary) topBoundary = point.y
    }

    return RectD(leftBoundary, topBoundary, rightBoundary, bottomBoundary)
}

// Bitmap
private const val MAX_PIXELS_IN_BITMAP: Int = 20569108

private const val PDF_RESOLUTION_FACTOR = 2

private const val PRESCALING_RESOLUTION_PRE_ANDROID_28 = 2.0
