/*
 * Gson-mapped company with a nullable id and name.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class CompanyDto(
  @SerializedName("coid") val id: String?,
  @SerializedName("coname") val name: String?
)
