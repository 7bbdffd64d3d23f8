/*
 * Holds a ring of points and rejects fewer than three.
 */
package com.brasano.mapview

data class LinearRing(val points: List<PointD>) {
    init {
        check(points.size >= 3)
    }
}
