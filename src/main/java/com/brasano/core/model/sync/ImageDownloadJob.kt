/*
 * Immutable value that pairs a project id with one Issue for a sync job.
 */
package com.brasano.core.model.sync

import com.brasano.core.model.project.Issue

data class ImageDownloadJob(
        val projectId: String,
        val issue: Issue
)
