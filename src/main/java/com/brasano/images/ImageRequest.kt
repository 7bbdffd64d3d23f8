/*
 * Pairs a project id with an Issue as one image request value.
 */
package com.brasano.images

import com.brasano.core.model.project.Issue

internal data class ImageRequest(
        val projectId: String,
        val issue: Issue)
