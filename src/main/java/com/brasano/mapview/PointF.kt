/*
 * Holds a float x,y pair and prints it as "(x,y)".
 */
package com.brasano.mapview

data class PointF(val x: Float, val y: Float) {
    override fun toString() = "($x,$y)"
}
