/*
 * Orders spaces by ascending zIndex, so lower values sort first and equal values compare as zero.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapSpace

internal class SpaceZIndexComparator : Comparator<MapSpace> {
    override fun compare(o1: MapSpace, o2: MapSpace): Int {
        return compareValues(
            o1.zIndex,
            o2.zIndex
        )
    }
}
