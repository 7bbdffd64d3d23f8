/*
 * Declares ImageDownloadJob storage addressed by project and issue id, with count, replaceAll,
 * delete and clean.
 */
package com.brasano.db.dao

import com.brasano.core.model.sync.ImageDownloadJob

interface ImageDownloadJobDao {

    fun findAll(): List<ImageDownloadJob>

    fun count(): Long

    suspend fun replaceAll(projectId: String, issueIds: List<String>)

    suspend fun delete(projectId: String, issueId: String)

    suspend fun clean()

}
