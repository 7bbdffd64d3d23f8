/*
 * Contract for per-project storage of issue images: local and remote lookup, download, queued
 * upload, renaming, and deletion of files and temp files.
 */
package com.brasano.images

import com.brasano.core.model.project.Issue
import com.brasano.util.Resource
import java.io.File

interface ImageRepo {

    /**
     * If no fileId is given, "0" is used.
     */
    fun tempFile(projectId: String, fileId: String = "0"): File

    suspend fun findLocally(projectId: String, issue: Issue): File?

    suspend fun find(projectId: String, issue: Issue): File?

    fun queueForUpload(projectId: String, issue: Issue, file: File)

    fun rename(projectId: String, issue: Issue, newId: String)

    /**
     * Success or failure is reported through Resource rather than by throwing.
     */
    suspend fun download(projectId: String, issue: Issue): Resource<Unit>

    suspend fun upload(projectId: String, item: UploadItem): Resource<Unit>


    /**
     * Pairs the issue with its local image file for upload.
     */
    data class UploadItem(val issue: Issue, val file: File)

    suspend fun uploadQueue(projectId: String): List<UploadItem>

    fun deleteFor(projectId: String)

    fun deleteAll()

    fun deleteAllTempFiles(projectId: String)
}
