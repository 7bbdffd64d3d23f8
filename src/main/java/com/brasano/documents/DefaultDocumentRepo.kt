/*
 * Returns a project's PDF document from a local directory tree, downloading and storing it when it
 * is absent. find takes a mutex keyed by document id, checks the local path, and otherwise
 * downloads through the backend service, writes the body to disk and checks the path again.
 * Holding the lock across both steps stops concurrent callers from downloading or writing the same
 * file twice.
 */
package com.brasano.documents

import com.brasano.backendapi.BackendApiService
import com.brasano.util.dataOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.ResponseBody
import timber.log.Timber
import java.io.File

internal class DefaultDocumentRepo(
    private val documentsRootDir: File,
    private val backendApiService: BackendApiService
) : DocumentRepo {

    private val mutexes: MutableMap<String, Mutex> = mutableMapOf()

    /**
     * Synchronizing getOrPut makes threads asking for the same id share one Mutex.
     */
    @Synchronized
    private fun mutexFor(id: String): Mutex = mutexes.getOrPut(id) { Mutex() }

    override suspend fun find(projectId: String, documentId: String): File? {
        return mutexFor(documentId).withLock {
            readFromLocal(projectId, documentId)
                ?: fetchFromServer(projectId, documentId)
        }
    }

    private fun readFromLocal(projectId: String, documentId: String): File? {
        val path = localFilePath(projectId = projectId, documentId = documentId)
        return path.takeIf { it.exists() }
    }

    private fun localFilePath(projectId: String, documentId: String): File {
        // For example, project "p1" and document "d7" resolve to root/p1/d7.pdf.
        return documentsRootDir.resolve("$projectId/$documentId.pdf")
    }

    private suspend fun fetchFromServer(projectId: String, documentId: String): File? {
        // Download the document
        Timber.v("Downloading document: $documentId...")
        val response = backendApiService.readDocument(projectId = projectId, documentId = documentId)
        val documentBody = response.dataOrNull()
        // With no body, nothing is written, so the local read below returns null.
        if (documentBody != null) {
            persist(projectId = projectId, documentId = documentId, body = documentBody)
        }
        return readFromLocal(projectId = projectId, documentId = documentId)
    }

    private fun persist(projectId: String, documentId: String, body: ResponseBody): File {
        val file = localFilePath(projectId = projectId, documentId = documentId)
        // Creates the project folder on its first download.
        file.parentFile!!.mkdirs()
        // A download that breaks off leaves no partial file to be taken for the document later.
        try {
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Throwable) {
            file.delete()
            // Rethrowing passes the failure to find's caller instead of returning null.
            throw e
        }
        return file
    }
}
