/*
 * Gives one unit's status for a date. The date key matches its property name, and the other keys
 * are renamed.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class HotelRoomStatusDto(
    val date: String?,
    @SerializedName("unit_id") val roomGroupId: String?,
    @SerializedName("unit_status") val roomGroupStatus: String?,
)
