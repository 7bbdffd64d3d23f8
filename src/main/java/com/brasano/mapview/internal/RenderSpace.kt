/*
 * Turns one map space into drawable state: its bounds become an outlined, filled path in
 * prescaled, Y-inverted coordinates, and its optional label text is placed at the bounds' centroid
 * and sized to fit them, using paints from the shared paint cache.
 */
package com.brasano.mapview.internal

import android.graphics.Paint

import com.brasano.mapview.MapSpace
import com.brasano.mapview.centroid
import com.brasano.mapview.internal.MapCanvasState.Label
import com.brasano.mapview.internal.MapCanvasState.Path
import com.brasano.mapview.invertY
import com.brasano.mapview.toPath

import kotlin.math.min

/**
 * Render a space
 * @return a pair with the generated [Path] for the space and, if any (otherwise null), a generated [Label] for its text
 */
internal suspend fun MapView.renderSpace(space: MapSpace) = run {
    val spacePath = space.bounds.points
        .prescale()
        .toPath(invertY = true)
        .let { path ->
            Path(space.id, path, strokePaint = paintCache.strokePaint(space.borderColor), fillPaint = paintCache.fillPaint(space.fillColor, true))
        }

    val spaceLabel = space.label?.run {
        val spaceBoundaries = boundaries(space.bounds.points)

        val position = space.bounds.centroid().prescale().invertY()

        // The cap is the smaller of 80% of the space's width and SPACE_LABEL_MAX_WIDTH scaled by
        // scaleResolution/scale, then multiplied by scale.
        val maxWidth = spaceBoundaries.width().times(0.8).coerceAtMost(
            (SPACE_LABEL_MAX_WIDTH * canvasState.pretransform.scaleResolution / canvasState.pretransform.scale)
        ).times(canvasState.pretransform.scale)
        val maxHeight = spaceBoundaries.height().times(0.9).coerceAtMost(
            (SPACE_LABEL_MAX_HEIGHT * canvasState.pretransform.scaleResolution / canvasState.pretransform.scale)
        ).times(canvasState.pretransform.scale)

        // Measure the current text
        val textPaint = Paint().apply {
            textSize = 100f
        }
        // Text width grows linearly with text size, so measuring at size 100 gives the fitting
        // size: text 250 wide with maxWidth 500 gives factor 2, so size 200.
        val factor = maxWidth / textPaint.measureText(this)
        // The height cap stops short labels from growing taller than maxHeight.
        val textSize = min(
            (factor * textPaint.textSize).toFloat(),
            maxHeight.toFloat()
        )

        return@run space.labelColor!!.let { textColor ->
            Label(space.id, position.x.toFloat(), position.y.toFloat(), this, textSize, paint = paintCache.textPaint(textColor))
        }
    }

    return@run spacePath to spaceLabel
}

private const val SPACE_LABEL_MAX_WIDTH = 90
private const val SPACE_LABEL_MAX_HEIGHT = 30
