package com.brasano.documents

import java.io.File

/**
 * Locates a document file, using a stored copy before downloading.
 */
interface DocumentRepo {
    /**
     * Fetches a file from local storage or downloads it from the server.
     * @param projectId The ID of the project containing the document.
     * @param documentId The ID of the document to find.
     * @return The [File] if successful, null if it cannot be found locally or on the server.
     */
    suspend fun find(projectId: String, documentId: String): File?
}
