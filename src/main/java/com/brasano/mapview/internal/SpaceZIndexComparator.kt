package com.brasano.mapview.internal

import com.brasano.mapview.MapSpace

internal class SpaceZIndexComparator<T> : Comparator<T> {

    /**
     * Both arguments must be MapSpace, otherwise the casts throw.
     */
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as MapSpace).zIndex,
            (o2 as MapSpace).zIndex
        )
    }
}
