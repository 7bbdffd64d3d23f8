package com.brasano.images

import android.util.Base64
import com.brasano.core.model.project.Issue
import com.brasano.util.Resource
import org.threeten.bp.format.DateTimeFormatter
import java.io.File
import java.io.IOException

/**
 * Responsible for storing and retrieving images locally.
 * Also handles queueing image uploads to backend and uploading.
 */
@Deprecated("Use ImageRepo instead.", ReplaceWith("ImageRepo"))
internal interface LegacyImageRepo {
    /**
     * Returns null instead of throwing when nothing is stored locally.
     */
    suspend fun findLocally(projectId: String, issue: Issue): File?

    @Throws(IOException::class)
    suspend fun find(projectId: String, issue: Issue): File?

    @Throws(IOException::class)
    suspend fun download(projectId: String, issue: Issue): Resource<Unit>
    fun save(projectId: String, issue: Issue, file: File)
    fun deleteFor(projectId: String)

    /** List of files that have yet to be uploaded **/
    fun uploadQueue(projectId: String): List<File>

    /**
     * Upload an image to the backend.
     * Very agnostic method, use with care.
     */
    @Throws(IOException::class)
    suspend fun upload(projectId: String, file: File): Resource<Unit>

    /** Delete all images and clear uploadQueue **/
    fun deleteAll()

    /** Create a temporarily storable file for storing an image. **/
    fun tempFile(projectId: String): File
}

/**
 * Seconds precision, so two images from the same second format identically.
 */
internal val legacyDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss")
internal val imageFileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss")

/**
 * Throws IOException when the file cannot be read.
 */
@Throws(IOException::class)
internal fun File.toBase64String(): String {
    // Loads the whole file into memory; DEFAULT output breaks lines every 76 characters and grows
    // by a third.
    val bytes = readBytes()
    return Base64.encodeToString(bytes, Base64.DEFAULT)
}
