package com.brasano.mapview

/**
 * A point in map coordinates.
 */
data class PointD(val x: Double = 0.0, val y: Double = 0.0)
