/*
 * Keeps issue images as JPEG files in a per-project tree, with an "upload" folder for images
 * waiting to be sent and a "cache" folder for copies from the backend, and downloads missing ones
 * through BackendApiService. Reads try the upload folder first, then the cache, then the network,
 * and the path helpers create their folders as they resolve them. After a good upload the queued
 * file is moved into the cache slot, so no second download is needed. The upload queue is rebuilt
 * from file names in the upload folder, each looked up as an issue id in IssueDao.
 */
package com.brasano.images

import com.brasano.backendapi.BackendApiService
import com.brasano.backendapi.SendImageResult
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.dao.IssueDao
import com.brasano.util.Resource
import com.brasano.util.cast
import com.brasano.util.dataOrNull
import com.brasano.util.safelyListFiles
import java.io.File
import okhttp3.ResponseBody
import timber.log.Timber

class DefaultImageRepo(
    private val imageRootDir: File,
    private val backendApiService: BackendApiService,
    private val issueDao: IssueDao
) : ImageRepo {
    /**
     * Lookup order is upload queue, which is newer than any cached copy, then cache, then network.
     * A fetched image is written to the cache, and a null body yields null.
     */
    override suspend fun find(projectId: String, issue: Issue): File? = issue
        .toImageRequest(projectId)
        .let { req ->
            readQueuedForUploadImageFile(req)
                ?: readCachedImageFile(req)
                ?: fetchImage(req)
                    .dataOrNull()
                    ?.let { imageBody -> persist(req, imageBody) }
        }

    /**
     * Same lookup as find but never touches the network, so it returns null when neither the
     * queued nor the cached copy exists.
     */
    override suspend fun findLocally(projectId: String, issue: Issue): File? = issue
        .toImageRequest(projectId)
        .let { req ->
            readQueuedForUploadImageFile(req) ?: readCachedImageFile(req)
        }

    private fun Issue.toImageRequest(projectId: String) = ImageRequest(projectId, this)

    private fun readCachedImageFile(imageRequest: ImageRequest): File? = cachedImageFilePath(imageRequest)
        .takeIf { it.exists() }

    private fun cachedImageFilePath(imageRequest: ImageRequest) = imageRequest
        .imageFilePath("cache")

    /**
     * For project "p1", issue id "42" and folder "cache" this gives
     * imageRootDir/projects/p1/issues/cache/42.jpg, with the folder already created.
     */
    private fun ImageRequest.imageFilePath(folderName: String) = projectImageDir(projectId)
        .resolve(folderName)
        .apply { mkdirs() }
        .resolve("${this.issue.id}.jpg")

    private fun projectImageDir(projectId: String) = imageRootDir
        .resolve("projects/$projectId/issues")
        .apply { mkdirs() }

    private fun readQueuedForUploadImageFile(imageRequest: ImageRequest) = queuedForUploadImageFilePath(imageRequest)
        .takeIf { it.exists() }

    private fun queuedForUploadImageFilePath(imageRequest: ImageRequest) = imageRequest.imageFilePath("upload")

    /**
     * A Created issue has nothing on the backend yet, so no request is made and the Success
     * wrapping null leads find to return null and download to report success.
     */
    private suspend fun fetchImage(imageRequest: ImageRequest) = when (imageRequest.issue.syncState) {
        SyncState.Created -> Resource.Success(null) // new, un-uploaded image
        else -> backendApiService.readImage(
            imageRequest.projectId,
            imageRequest.issue.type,
            imageRequest.issue.backendId
        )
    }

    private fun persist(imageRequest: ImageRequest, imageBody: ResponseBody): File = cachedImageFilePath(imageRequest)
        .apply {
            // Makes sure the cache folder exists before the output stream is opened.
            parentFile!!.mkdirs()
            // A download that breaks off leaves no partial file to be taken for the image later.
            try {
                imageBody.byteStream().use { input -> this.outputStream().use { output -> input.copyTo(output) } }
            } catch (e: Throwable) {
                delete()
                throw e
            }
        }

    override suspend fun download(projectId: String, issue: Issue): Resource<Unit> {
        val imageRequest = issue.toImageRequest(projectId)
        // Only the cache counts here, so an image still waiting in the upload folder does not stop
        // a fetch.
        return if (readCachedImageFile(imageRequest) != null) {
            Resource.Success(Unit)
        } else {
            when (val result = fetchImage(imageRequest)) {
                is Resource.Success -> {
                    // A null body, as for a Created issue, writes nothing yet still reports
                    // success.
                    result.data
                        ?.also { body: ResponseBody -> persist(imageRequest, body) }
                    Resource.Success(Unit)
                }
                is Resource.Failure -> result.cast()
            }
        }
    }

    override suspend fun upload(projectId: String, item: ImageRepo.UploadItem): Resource<Unit> {
        val (issue, imageFile) = item

        Timber.v("Uploading image for issue ${issue.id}: ${imageFile.absolutePath}")

        val imageRequest = issue.toImageRequest(projectId)
        val result = backendApiService.createImage(
            projectId,
            issue.type,
            issue.backendId,
            imageFile
        )

        return when (result) {
            is Resource.Success -> {
                val response: SendImageResult = result.data
                when (response) {
                    is SendImageResult.OK -> {
                        // Any older cached copy is removed and the sent file is moved into the
                        // cache slot, which also takes it out of the upload folder so uploadQueue
                        // no longer lists it.
                        cachedImageFilePath(imageRequest)
                            .also { it.delete() }
                            .also { imageFile.renameTo(it) }
                    }
                    is SendImageResult.AlreadyExists -> {
                        // The queued file is deleted without being cached, while any other result
                        // leaves it in the upload folder to be listed again by uploadQueue.
                        Timber.e("Image already exists in backend. Deleting locally: ${imageFile.absoluteFile}")
                        imageFile.delete()
                    }
                    else -> Unit
                }
                // Every SendImageResult maps to success; only a failure of the call itself is
                // passed on.
                Resource.Success(Unit)
            }
            is Resource.Failure -> result.cast()
        }
    }

    /**
     * A missing upload folder makes listFiles return null and the result empty; files whose name
     * matches no issue are dropped.
     */
    override suspend fun uploadQueue(projectId: String): List<ImageRepo.UploadItem> = projectImageDir(projectId)
        .resolve("upload")
        .listFiles()
        ?.filter { file -> file.isFile && (file.extension == "jpg" || file.extension == "jpeg") }
        ?.mapNotNull { file ->
            issueDao
                .findFirst(file.nameWithoutExtension)
                ?.let { file to it }
        }
        // skip issues whose backend id is a UUID
        ?.filter { (_, issue) -> !uuidRegex.matches(issue.backendId) }
        ?.map { (file, issue) -> ImageRepo.UploadItem(issue, file) }
        ?.toList()
        .orEmpty()

    /**
     * Gives issues/temp/<fileId>.jpg; only the parent folder is created, not the file.
     */
    override fun tempFile(projectId: String, fileId: String): File = projectImageDir(projectId)
        .resolve("$tempPath/$fileId.jpg")
        .apply { parentFile!!.mkdirs() }

    override fun deleteAllTempFiles(projectId: String) {
        projectImageDir(projectId)
            .resolve(tempPath)
            .safelyListFiles()
            .forEach { it.delete() }
    }

    /**
     * A missing source is ignored, and an image already queued for the issue is replaced.
     */
    override fun queueForUpload(projectId: String, issue: Issue, file: File) {
        if (!file.exists()) return
        queuedForUploadImageFilePath(issue.toImageRequest(projectId))
            .apply { delete() }
            .also { file.renameTo(it) }
    }

    /**
     * Renames the queued image to the new id, keeping its extension, so upload/42.jpg becomes
     * upload/abc.jpg for newId "abc" and uploadQueue finds it under that id; any file already at
     * the target is deleted first.
     */
    override fun rename(projectId: String, issue: Issue, newId: String) {
        val oldFile = queuedForUploadImageFilePath(issue.toImageRequest(projectId))
        val newFile = oldFile
            .parentFile!!
            .resolve("$newId.${oldFile.extension}")
            .apply { delete() }
        oldFile.renameTo(newFile)
    }

    /**
     * Only cached files go; queued uploads and temp files stay, so pending images are not lost.
     */
    override fun deleteFor(projectId: String) {
        projectImageDir(projectId)
            .resolve("cache")
            .safelyListFiles()
            .filter { it.isFile }
            .forEach { it.delete() }
    }

    /**
     * Clears the cache folder of every project directory under imageRootDir, leaving upload and
     * temp folders alone.
     */
    override fun deleteAll() {
        imageRootDir.resolve("projects")
            .safelyListFiles()
            .filter { it.isDirectory }
            .map { it.resolve("issues/cache") }
            .flatMap { it.safelyListFiles() }
            .filter { it.isFile }
            .forEach { it.delete() }
    }

    companion object {
        private const val tempPath = "temp"
    }
}
