/*
 * Bounds zoom to a closed float range from 0.95 to 40.
 */
package com.brasano.mapview.internal

internal object Zoom {
    private const val MIN = 0.95f
    private const val MAX = 40f
    val RANGE = MIN..MAX
}
