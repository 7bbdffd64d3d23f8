/*
 * Gson model of one issue record that maps German JSON keys onto English property names. Every
 * field is a nullable String, so keys missing from the JSON come out as null. Dates, ids and
 * coordinates stay as unparsed text.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

/**
 * The creator id can come from either erfasser or creator. When both keys are present, Gson keeps
 * the one it reads last. The JSON key status fills priority and name fills creatorLastName. The
 * keys defaults and defaults_id carry the inventory category name and id.
 */
data class IssueDto(
    @SerializedName("id")
    val id: String?,
    @SerializedName("projekt_id")
    val projectId: String?,
    @SerializedName("objekt_id")
    val buildingElementId: String?,
    @SerializedName("ve_id")
    val assignedCompanyId: String?,
    @SerializedName("nr")
    val number: String?,
    @SerializedName("beschreibung")
    val description: String?,
    @SerializedName("status")
    val priority: String?,
    @SerializedName("betyp")
    val buildingElementType: String?,
    @SerializedName(value = "erfasser", alternate = ["creator"])
    val creatorId: String?,
    @SerializedName("vorname")
    val creatorFirstName: String?,
    @SerializedName("name")
    val creatorLastName: String?,
    @SerializedName("datum_erstellung")
    val creationDate: String?,
    @SerializedName("freigemeldet")
    val releasedDate: String?,
    @SerializedName("abgelehnt")
    val rejectedDate: String?,
    @SerializedName("erledigt")
    val completedDate: String?,
    @SerializedName("benr_intern")
    val buildingElementNrInternal: String?,
    @SerializedName("comment")
    val comment: String?,
    @SerializedName("coord")
    val coords: String?,
    @SerializedName("defaults")
    val inventoryCategoryName: String?,
    @SerializedName("defaults_id")
    val inventoryCategoryId: String?,
)
