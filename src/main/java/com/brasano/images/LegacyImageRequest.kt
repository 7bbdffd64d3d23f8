/*
 * Holds a project id, Issue, building element number, creation time and optional inventory
 * category as one value.
 */
package com.brasano.images

import com.brasano.core.model.project.Issue
import org.threeten.bp.LocalDateTime

internal data class LegacyImageRequest(
        val projectId: String,
        val issue: Issue,
        val buildingElementNrInternal: String,
        val creationDate: LocalDateTime,
        val inventoryCategoryId: String?
)
