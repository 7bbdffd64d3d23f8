/*
 * Immutable value that holds only a project id for a sync job.
 */
package com.brasano.core.model.sync

data class ImageUploadJob(
        val projectId: String
)
