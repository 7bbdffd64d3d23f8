/*
 * Result of an issue update that pairs the request_key with the issue id and its nr, which is
 * exposed as number.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class IssueUpdateResultDto(
    val request_key: String,
    val id: String,
    @SerializedName("nr")
    val number: String,
)
