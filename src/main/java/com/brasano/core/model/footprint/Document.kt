/*
 * Immutable record tying a file to its project and optional folder.
 */
package com.brasano.core.model.footprint

data class Document(
    val id: String,
    val projectId: String,
    val fileName: String,
    val folderName: String?,
    val folderPath: String?,
)
