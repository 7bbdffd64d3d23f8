/*
 * Parses space-separated "x,y" strings into points and rings, and computes centroids, midpoints
 * and point-in-ring tests. Containment converts points and rings to JTS geometry through one
 * shared GeometryFactory; the rest is plain arithmetic.
 */
package com.brasano.mapview

import android.graphics.RectF
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.impl.CoordinateArraySequence

private val geometryFactory = GeometryFactory()

fun PointF.toPointD(): PointD {
    return PointD(x.toDouble(), y.toDouble())
}

fun PointD.toPointF(): PointF {
    return PointF(x.toFloat(), y.toFloat())
}

fun RectD.toRectF(): RectF {
    return RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
}

fun RectD.points(): List<PointD> {
    return listOf(
        PointD(left, bottom),
        PointD(right, bottom),
        PointD(right, top),
        PointD(left, top)
    )
}

/**
 * A single token is read as one point. With more tokens, the result is the midpoint of the first
 * two, so "0,0 4,2" gives (2,1) and later tokens are ignored.
 */
fun String.asPoint(): PointD? {
    val points = split(" ")
    return if (points.size == 1) {
        asSinglePoint(points.first())
    } else {
        val halfWayPoints = points.take(2).mapNotNull { asSinglePoint(it) }
        if (halfWayPoints.size != 2) null else {
            val (p1, p2) = halfWayPoints[0] to halfWayPoints[1]
            midPoint(p1 to p2)
        }
    }
}

private fun asSinglePoint(pointString: String): PointD? {
    // Gives a point only when exactly two comma-separated parts parse as numbers.
    return pointString.split(',').mapNotNull { s -> s.toDoubleOrNull() }.let { points ->
        if (points.size != 2) null else PointD(points[0], points[1])
    }
}

fun String.asLinearRing(): LinearRing? {
    var points = split(" ")
    // A closing token equal to the first is dropped, so "0,0 1,0 1,1 0,0" keeps three points. An
    // empty string keeps none and returns null.
    if (points.first() == points.last()) points = points.subList(0, points.lastIndex)
    if (points.size < 3) return null
    // Any unparsable token makes the whole ring null through the non-local return.
    return LinearRing(points.map { asSinglePoint(it) ?: return null })
}

// Polygon centroid via the shoelace formula.
fun LinearRing.centroid(): PointD {
    var accumulatedArea = 0.0
    var centerX = 0.0
    var centerY = 0.0
    val linearPoints = points
    var j = linearPoints.lastIndex
    for (i in 0..j) {
        // The last vertex pairs with the first, which closes the ring.
        val factor = if (i == linearPoints.lastIndex) 0 else i + 1
        val det = (linearPoints[i].x * linearPoints[factor].y -
                linearPoints[factor].x * linearPoints[i].y)
        accumulatedArea += 0.5f * det
        centerX += det * (linearPoints[i].x + linearPoints[factor].x) / 6f
        centerY += det * (linearPoints[i].y + linearPoints[factor].y) / 6f
    }
    // For the square (0,0),(2,0),(2,2),(0,2), the area is 4 and both sums are 4, giving (1,1).
    // Reversing the vertex order flips all the signs, so the result is the same.
    return PointD(x = centerX / accumulatedArea, y = centerY / accumulatedArea)
}

private fun midPoint(pair: Pair<PointD, PointD>): PointD {
    return PointD(
        x = (pair.first.x + pair.second.x) / 2f,
        y = (pair.first.y + pair.second.y) / 2f
    )
}

fun LinearRing.contains(point: PointF): Boolean {
    return points.toPolygon().contains(point.toJtsPoint())
}

fun LinearRing.contains(point: PointD): Boolean {
    return points.toPolygon().contains(point.toJtsPoint())
}

//region JTS Specific Operations

private fun List<PointD>.toPolygon(): Polygon {
    val coordinates = map { Coordinate(it.x, it.y) }
    // JTS needs a closed ring, so the first coordinate is appended unless the list already ends
    // with it.
    val coordinateRing = if (coordinates.first() == coordinates.last()) coordinates else coordinates + coordinates.first()
    return geometryFactory.createPolygon(coordinateRing.toTypedArray())
}

private fun PointF.toJtsPoint(): Point {
    return Point(CoordinateArraySequence(arrayOf(Coordinate(x.toDouble(), y.toDouble()))), geometryFactory)
}

private fun PointD.toJtsPoint(): Point {
    return Point(CoordinateArraySequence(arrayOf(Coordinate(x, y))), geometryFactory)
}

//endregion
