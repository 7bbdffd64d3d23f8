/*
 * Turns map geometry into Android graphics. A point list becomes a closed Path, and helpers flip
 * the y axis by negation.
 */
package com.brasano.mapview

import android.graphics.Path
import android.graphics.RectF

internal fun List<PointD>.toPath(invertY: Boolean): Path {
    // first() throws on an empty list.
    val start = this.first()
    val points = this.subList(1, this.size)

    val path = Path()
    path.moveTo(start.x.toFloat(), start.y.toFloat().invert(invert = invertY))
    points.forEach { path.lineTo(it.x.toFloat(), it.y.toFloat().invert(invert = invertY)) }
    path.close()
    return path
}

internal fun RectF.invertY() {
    // Negating also swaps the edges so top stays above bottom; top 2 and bottom 5 become top -5
    // and bottom -2.
    val (newTop, newBottom) = -bottom to -top
    top = newTop
    bottom = newBottom
}

internal fun PointD.invertY() = PointD(x, -y)

private fun Float.invert(invert: Boolean) = if (invert) -this else this
