/*
 * Describes a cleaning task for a building element, including the cleaner's device, the room
 * group, its status and info, which Gson reads from short JSON keys.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

/**
 * buildingElementId is the only non-null field, so a Kotlin constructor call must supply it, while
 * info, sanitizedTime and ventilatedTime default to null.
 */
data class HousekeepingTaskDto(
    @SerializedName("zrc_cleaner") val cleanerDeviceId: String?,
    @SerializedName("baid") val roomGroupId: String?,
    @SerializedName("banr") val roomGroupNumber: String?,
    @SerializedName("zrc_room_status") val roomGroupStatus: String?,
    @SerializedName("beid") val buildingElementId: String,
    @SerializedName("zrc_cleaning_status") val cleaningStatus: String?,
    @SerializedName("zrc_info") val info: String? = null,
    @SerializedName("sanitized_time") val sanitizedTime: String? = null,
    @SerializedName("ventilated_time") val ventilatedTime: String? = null
)
