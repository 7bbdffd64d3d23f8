/*
 * Gson pairing of a project ID with a company ID, both nullable strings.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class UserCompanyDto (@SerializedName("projekt_id") val projectId: String?,

                           @SerializedName("procoid") val companyId: String?)
