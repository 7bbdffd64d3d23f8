/*
 * Function object that yields a space's outline as the point list of its bounds.
 */
package com.brasano.mapview.internal

import com.brasano.mapview.MapSpace
import com.brasano.mapview.PointD

internal object SpacePointSelector : (MapSpace) -> List<PointD> {

    override fun invoke(space: MapSpace): List<PointD> {
        return space.bounds.points
    }
}
