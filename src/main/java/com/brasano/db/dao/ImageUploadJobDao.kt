/*
 * Declares ImageUploadJob storage addressed by project id alone, with find, save, delete and an
 * Int count.
 */
package com.brasano.db.dao

import com.brasano.core.model.sync.ImageUploadJob

interface ImageUploadJobDao {

    fun find(projectId: String): ImageUploadJob?

    fun findAll(): List<ImageUploadJob>

    suspend fun save(projectId: String)

    suspend fun delete(projectId: String)

    fun count(): Int

}
