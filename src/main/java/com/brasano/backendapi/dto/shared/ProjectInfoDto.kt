package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

// contains more information except name and ID
data class ProjectInfoDto (val name: String?,
                           @SerializedName("ID") val id: String?,
                           @SerializedName("modul") val module: String?,
                           @SerializedName("minor") val minorIssueCount: String?,
                           @SerializedName("major") val majorIssueCount: String?,
                           @SerializedName("cntCustEl") val nonRoomElementCount: String?,

                           @SerializedName("freigemeldet") val releasedIssueCount: String?,
                           @SerializedName("abgelehnt") val rejectedIssueCount: String?,

                           @SerializedName("cntInfo", alternate = ["totalInfo"]) val infoCount: String?,

                           @SerializedName("cntSnags", alternate = ["totalSnags"]) val defectCount: String?,

                           @SerializedName("toggle_sanitization") val featureToggleSanitization: String?,
                           @SerializedName("toggle_ventilation") val featureToggleVentilation: String?)
