/*
 * Result record that pairs a request_key with a required beid and optional uuid and bgid.
 */
package com.brasano.backendapi.dto.shared

data class ElementsCreationResultDto(
    val request_key: String,
    val beid: String,
    val uuid: String?,
    val bgid: String?
)
