/*
 * Holds a document's identifier, file name and folder name and path, each nullable, which Gson
 * reads from capitalized JSON keys.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class DocumentDto(
    @SerializedName("DocumentID") val id: String?,
    @SerializedName("FileName") val fileName: String?,
    @SerializedName("FolderName") val folderName: String?,
    @SerializedName("FolderPath") val folderPath: String?
)
