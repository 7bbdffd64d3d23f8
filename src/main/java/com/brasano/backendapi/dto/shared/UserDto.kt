/*
 * Gson user record; keys login, vorname and Rechte fill username, firstName and permissions.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

/**
 * permissions stays a raw JsonArray, so callers must read its elements themselves.
 */
data class UserDto (val id: String?,
                    @SerializedName("login") val username: String?,
                    val name: String?,
                    @SerializedName("vorname") val firstName: String?,
                    @SerializedName("Rechte") val permissions: JsonArray?)
