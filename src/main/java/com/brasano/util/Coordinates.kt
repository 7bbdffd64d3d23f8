/*
 * Flips the sign of the second comma-separated value as text, leaving "0.0" unchanged.
 */
package com.brasano.util

fun String.invertYCoordinate(): String? {
    // Input without exactly one comma returns null; "3,-2" becomes "3,2".
    val coordinates = this.split(',').takeIf { it.size == 2 } ?: return null
    return "${coordinates[0]},${coordinates[1].invert()}"
}

private fun String.invert(): String = when {
    this == "0.0" -> this
    this.startsWith('-') -> drop(1)
    else -> "-$this"
}
