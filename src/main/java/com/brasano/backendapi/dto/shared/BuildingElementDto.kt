/*
 * Gson-mapped building element record that gives the terse serialized keys clearer property names.
 * Every mapped field is a nullable String, including the room flag and the polygon geometry.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

/**
 * zIndex is the only mutable property and has no serialized name annotation.
 */
data class BuildingElementDto(
  @SerializedName("beid") val id: String?,
  @SerializedName("beparent") val parentId: String?,
  @SerializedName("bpid") val buildingPartId: String?,
  @SerializedName("bpnumber_intern") val buildingPartDescription: String?,
  @SerializedName("bsid") val floorId: String?,
  @SerializedName("bsstorey_string") val floorDescription: String?,
  @SerializedName("bedescription") val description: String?,
  @SerializedName("benr_intern") val numberInternal: String?,
  @SerializedName("beflatnr") val groupId: String?,
  @SerializedName("banr") val groupNumber: String?,
  @SerializedName("betyp") val type: String?,
  @SerializedName("beroom") val isRoom: String?,
  @SerializedName("bgpolygon") val geometry: String?,
  var zIndex: Int = 0
)
