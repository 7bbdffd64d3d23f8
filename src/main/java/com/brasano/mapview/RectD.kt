/*
 * Double-precision rectangle whose width and height are absolute, so edge order never matters.
 */
package com.brasano.mapview

data class RectD(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    fun width(): Double = kotlin.math.abs(right - left)
    fun height(): Double = kotlin.math.abs(top - bottom)
}
