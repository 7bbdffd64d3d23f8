/*
 * Keeps issue images on disk, one directory per project under imageRootDir, and fetches missing
 * ones from the backend. Images saved for upload sit directly in the project directory, while
 * downloaded or already uploaded copies sit in its "cache" subdirectory. Reads check the saved
 * file, then the cache, then the backend, and download fills only the cache. Upload sends a queued
 * file and, on OK, moves it into the cache, which takes it off the queue. The delete methods clear
 * only cache files, so images still awaiting upload survive them.
 */
package com.brasano.images

import com.brasano.backendapi.BackendApiService
import com.brasano.backendapi.SendImageResult
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.util.Resource
import com.brasano.util.cast
import com.brasano.util.dataOrNull
import com.brasano.util.safelyListFiles
import okhttp3.ResponseBody
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

/**
 * Saved and cached files share one name, buildingElementNrInternal, a space, then creationDate
 * formatted with imageFileDateTimeFormatter and ".jpg", so only the directory differs between
 * them; upload relies on this when it moves a file into the cache by name.
 */
class DefaultLegacyImageRepo(
    private val imageRootDir: File,
    private val backendApiService: BackendApiService,
) : LegacyImageRepo {

    // region read (incl. caching)

    override suspend fun find(projectId: String, issue: Issue): File? {
        // Lookup order is the saved image awaiting upload, which is newer than any cached copy,
        // then the cache, then the backend. Only a fetched image is written, and it goes to the
        // cache.
        val imageRequest = issue.toImageRequest(projectId)
        return readSavedImageFile(imageRequest)
            ?: readCachedImageFile(imageRequest)
            ?: fetchImage(imageRequest)
                .dataOrNull()
                ?.let { persist(imageRequest, it) }
    }

    /**
     * Never contacts the backend, so it returns null for an image that exists only remotely.
     */
    override suspend fun findLocally(projectId: String, issue: Issue): File? {
        val imageRequest = issue.toImageRequest(projectId)
        return readSavedImageFile(imageRequest)
            ?: readCachedImageFile(imageRequest)
    }

    /**
     * Gathers the issue fields that the file names and the backend request are built from.
     */
    private fun Issue.toImageRequest(projectId: String): LegacyImageRequest =
        LegacyImageRequest(
            projectId = projectId,
            issue = this,
            buildingElementNrInternal = buildingElementNrInternal,
            creationDate = creationDate,
            inventoryCategoryId = inventoryCategoryId,
        )

    private fun readCachedImageFile(imageRequest: LegacyImageRequest): File? =
        cachedImageFilePath(imageRequest).takeIf { it.exists() }

    /**
     * Same name as savedImageFilePath, one level deeper in the "cache" subdirectory.
     */
    private fun cachedImageFilePath(imageRequest: LegacyImageRequest): File =
        projectImageDir(imageRequest.projectId)
            .resolve("cache/${imageRequest.buildingElementNrInternal} ${imageRequest.creationDate.format(imageFileDateTimeFormatter)}.jpg")

    /**
     * For example, projectId "p1" gives imageRootDir/p1IssuePic.
     */
    private fun projectImageDir(projectId: String): File =
        imageRootDir.resolve("${projectId}${DIR_SUFFIX}")

    private fun readSavedImageFile(imageRequest: LegacyImageRequest): File? =
        savedImageFilePath(imageRequest).takeIf { it.exists() }

    private fun savedImageFilePath(imageRequest: LegacyImageRequest): File =
        projectImageDir(imageRequest.projectId)
            .resolve("${imageRequest.buildingElementNrInternal} ${imageRequest.creationDate.format(imageFileDateTimeFormatter)}.jpg")

    /**
     * Success with null data means there is no image and no error; callers then write nothing.
     */
    private suspend fun fetchImage(imageRequest: LegacyImageRequest): Resource<ResponseBody?> =
        if (imageRequest.issue.syncState == SyncState.Created) {
            // If we never synced this issue we don't even have the chance to get an image from the server
            Resource.Success(null)
        } else {
            // A null inventoryCategoryId is sent as an empty string.
            backendApiService.readImageLegacy(
                projectId = imageRequest.projectId,
                datetime = imageRequest.creationDate.format(
                    // The backend name uses legacyDateTimeFormatter, not imageFileDateTimeFormatter
                    legacyDateTimeFormatter
                ),
                inventoryCategoryId = imageRequest.inventoryCategoryId.orEmpty(),
            )
        }

    private fun persist(imageRequest: LegacyImageRequest, body: ResponseBody): File {
        val file = cachedImageFilePath(imageRequest)
        // Creates the cache directory on the first fetch, since FileOutputStream cannot open a
        // file in a missing directory.
        file.parentFile!!.mkdirs()
        // A download that breaks off leaves no partial file to be taken for the image later.
        try {
            body.byteStream().use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Throwable) {
            // The exception is rethrown after the cleanup, so find and download propagate it
            // instead of returning a result.
            file.delete()
            throw e
        }
        return file
    }

    // endregion read (incl. caching)

    // region download

    override suspend fun download(projectId: String, issue: Issue): Resource<Unit> {
        val imageRequest = issue.toImageRequest(projectId)
        // Only the cache is checked, so an image that is still waiting for upload in the project
        // directory is fetched as well.
        if (readCachedImageFile(imageRequest) != null) {
            return Resource.Success(Unit)
        }
        return when (val result = fetchImage(imageRequest)) {
            is Resource.Failure -> result.cast()
            is Resource.Success -> {
                // A null body, as for a never-synced issue, still counts as success.
                result.data?.let { persist(imageRequest, it) }
                Resource.Success(Unit)
            }
        }
    }

    // endregion download

    // region upload

    override suspend fun upload(projectId: String, file: File): Resource<Unit> {
        Timber.v("Uploading image: ${file.absolutePath}")
        return when (val result = backendApiService.createImageLegacy(
            projectId = projectId,
            fileName = file.name,
            b64Data = file.toBase64String(),
        )) {
            is Resource.Failure -> result.cast()
            is Resource.Success -> {
                when (result.data) {
                    is SendImageResult.AlreadyExists -> {
                        // Deleting the file also removes it from uploadQueue, so it is not sent
                        // again.
                        Timber.e("Image already exists in backend. Deleting locally: ${file.absoluteFile}")
                        file.delete()
                    }
                    is SendImageResult.OK -> {
                        // Moving the file into the cache keeps it findable by find and findLocally
                        // after upload and removes it from uploadQueue.
                        file.parentFile!!.resolve("cache").mkdirs()
                        file.renameTo(file.parentFile!!.resolve("cache/${file.name}"))
                    }
                    else -> Unit
                }
                Resource.Success(Unit)
            }
        }
    }

    /**
     * Only direct files with a jpg or jpeg extension count, so the cache and temp subdirectories
     * are excluded; a missing directory makes listFiles return null, which gives an empty list.
     */
    override fun uploadQueue(projectId: String): List<File> =
        projectImageDir(projectId)
            .listFiles()
            ?.filter { it.isFile && (it.extension == "jpg" || it.extension == "jpeg") }
            .orEmpty()

    /**
     * Every call returns the same path, so a new capture overwrites the previous temp image.
     */
    override fun tempFile(projectId: String): File =
        projectImageDir(projectId)
            .resolve("temp/temp.jpg")
            .also { it.parentFile!!.mkdirs() }

    /**
     * The existing saved image for the issue is deleted first so the new file takes its place; if
     * the source file does not exist, nothing changes.
     */
    override fun save(projectId: String, issue: Issue, file: File) {
        if (file.exists()) {
            val imageRequest = issue.toImageRequest(projectId)
            savedImageFilePath(imageRequest).also {
                it.delete()
            }.let { targetFile -> file.renameTo(targetFile) }
        }
    }

    // endregion upload

    override fun deleteFor(projectId: String) {
        // Only cache files are removed; queued images in the project directory stay until they are
        // uploaded.
        projectImageDir(projectId)
            .resolve("cache")
            .safelyListFiles()
            .filter { it.isFile }
            .forEach { it.delete() }
    }

    override fun deleteAll() {
        // Applies the deleteFor cleanup to every project directory, recognized by DIR_SUFFIX.
        imageRootDir
            .safelyListFiles()
            .filter { it.isDirectory && it.name.endsWith(DIR_SUFFIX) }
            .map { it.resolve("cache") }
            .flatMap { it.safelyListFiles() }
            .filter { it.isFile }
            .forEach { it.delete() }
    }

    private companion object {
        const val DIR_SUFFIX = "IssuePic"
    }
}
