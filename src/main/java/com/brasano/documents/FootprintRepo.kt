package com.brasano.documents

import com.brasano.core.model.footprint.Footprint
import kotlinx.coroutines.flow.Flow

/**
 * The floor plans placed on a floor of a building part.
 */
interface FootprintRepo {
    fun find(projectId: String, bpId: String, floorId: String): Flow<List<Footprint>>
}
