/*
 * Declares a per-project Flow of HotelRoomUnitStatus values keyed by string, plus a suspending
 * bulk update.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.HotelRoomUnitStatus
import kotlinx.coroutines.flow.Flow

interface HotelRoomUnitStatusDao {

    fun findAll(projectId: String): Flow<Map<String, HotelRoomUnitStatus>>

    suspend fun update(projectId: String, data: List<HotelRoomUnitStatus>)

}
