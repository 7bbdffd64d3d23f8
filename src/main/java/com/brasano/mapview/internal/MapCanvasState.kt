/*
 * Holds a two-stage transform for map coordinates plus the lists of shapes to draw. The prescale
 * methods add the pretransform translation to source points and then multiply by its scale. The
 * android Matrix holds a further view transform, which translate and scale post-concatenate. The
 * scale field tracks cumulative zoom beside the matrix through scale, reset and
 * restorePreviousPosition. savePosition snapshots pretransform, a copy of the matrix and scale;
 * restorePreviousPosition can roll back to it until forgetPreviousPosition clears it.
 */
package com.brasano.mapview.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.brasano.mapview.PointD

/**
 * Holds the transformation and the drawable content of the map canvas.
 */
class MapCanvasState(
    internal var pretransform: Pretransform = Pretransform(),
    internal val matrix: Matrix = Matrix(),
    internal var scale: Float = 1f,
    internal var images: List<Image> = listOf(),
    internal var paths: List<MapCanvasState.Path> = listOf(),
    internal var spaceLabels: List<MapCanvasState.Label> = listOf(),
    internal var circles: List<MapCanvasState.Circle> = listOf(),
    internal var circleLabels: List<MapCanvasState.Label> = listOf(),
    internal var icons: List<MapCanvasState.Icon> = listOf(),
    var previewCircle: MapCanvasState.Circle? = null,
    var previewIcon: MapCanvasState.Icon? = null,
) {
    /**
     * Immutable, so a snapshot can hold the same instance without copying it.
     */
    data class Pretransform(
        val scale: Double = 1.0,
        val scaleResolution: Double = 1.0,
        val translateX: Double = 0.0,
        val translateY: Double = 0.0
    )

    class Image(val bounds: RectF, val bitmap: Bitmap)

    class Path(val id: String, val path: android.graphics.Path, val strokePaint: Paint, val fillPaint: Paint)

    class Circle(
        val id: String,
        val centerX: Float,
        val centerY: Float,
        val radius: Float,
        val strokePaint: Paint?,
        val fillPaint: Paint
    )

    class Label(val id: String, val x: Float, val y: Float, val text: String, val baseTextSize: Float, val paint: Paint)

    class Icon(val id: String, val drawable: Drawable, val point: PointD, val strokePaint: Paint, val fillPaint: Paint)

    /**
     * Null until savePosition runs; the Matrix inside is a copy, so later post-operations on
     * matrix leave the snapshot intact.
     */
    private var savedTransformation: Triple<Pretransform, Matrix, Float>? = null

    fun getPretransform() = pretransform
    fun setPretransform(pretransform: Pretransform) {
        this.pretransform = pretransform
    }
    fun getMatrix() = matrix
    fun getScale() = scale
    fun setScale(scale: Float) {
        this.scale = scale
    }
    fun getImages() = images
    /**
     * Stores the caller's list reference as is, replacing the whole list at once.
     */
    fun setImages(images: List<Image>) {
        this.images = images
    }
    fun getPaths() = paths
    fun setPaths(paths: List<MapCanvasState.Path>) {
        this.paths = paths
    }
    fun getSpaceLabels() = spaceLabels
    fun setSpaceLabels(spaceLabels: List<MapCanvasState.Label>) {
        this.spaceLabels = spaceLabels
    }
    fun getCircles() = circles
    fun setCircles(circles: List<MapCanvasState.Circle>) {
        this.circles = circles
    }
    fun getCircleLabels() = circleLabels
    fun setCircleLabels(circleLabels: List<MapCanvasState.Label>) {
        this.circleLabels = circleLabels
    }
    fun getIcons() = icons
    fun setIcons(icons: List<MapCanvasState.Icon>) {
        this.icons = icons
    }

    /**
     * Translation comes before scaling, so it is in source units: with translateX 10 and scale 2,
     * x 5 becomes (5 + 10) * 2 = 30.
     */
    fun prescale(points: List<PointD>): List<PointD> {
        return points.map { PointD((it.x + pretransform.translateX) * pretransform.scale, (it.y + pretransform.translateY) * pretransform.scale) }
    }
    fun prescale(point: PointD): PointD {
        return PointD((point.x + pretransform.translateX) * pretransform.scale, (point.y + pretransform.translateY) * pretransform.scale)
    }
    fun prescaleX(value: Double): Double = (value + pretransform.translateX) * pretransform.scale
    fun prescaleY(value: Double): Double = (value + pretransform.translateY) * pretransform.scale

    /**
     * postTranslate applies after any existing scaling, so x and y are in output pixels, not map
     * units.
     */
    fun translate(x: Float, y: Float) {
        matrix.postTranslate(x, y)
    }

    /**
     * newScale defaults to scale times factor, for example 1.5 * 2 = 3; passing it changes only
     * the stored value, while the matrix always gets factor about the pivot.
     */
    fun scale(factor: Float, pivotX: Float, pivotY: Float, newScale: Float = this.scale * factor) {
        setScale(newScale)
        matrix.postScale(factor, factor, pivotX, pivotY)
    }

    /**
     * Returns the matrix to identity and scale to 1, leaving pretransform and all content lists
     * untouched.
     */
    fun reset() {
        setScale(1f)
        matrix.reset()
    }

    fun savePosition() {
        savedTransformation = Triple(pretransform, Matrix(matrix), scale)
    }
    /**
     * Does nothing without a snapshot; the snapshot is kept afterwards, and matrix.set copies its
     * values, so it can be restored again.
     */
    fun restorePreviousPosition() {
        savedTransformation?.let {
            setPretransform(it.first)
            matrix.set(it.second)
            setScale(it.third)
        }
    }
    fun forgetPreviousPosition() {
        savedTransformation = null
    }
}
