/*
 * Records a unit's hotel status within a project as of a date.
 */
package com.brasano.core.model.project

import org.threeten.bp.LocalDate

data class HotelRoomUnitStatus(
    val projectId: String,
    val unitId: String,
    val status: HotelRoomStatus,
    val statusDate: LocalDate
)
