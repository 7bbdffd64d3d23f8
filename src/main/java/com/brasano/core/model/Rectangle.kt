/*
 * Rectangle stored by its four edges; abs keeps width and height non-negative even if edges are
 * swapped.
 */
package com.brasano.core.model

import kotlin.math.abs

data class Rectangle(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double
) {

    fun width() = abs(right - left)

    fun height() = abs(top - bottom)
}
