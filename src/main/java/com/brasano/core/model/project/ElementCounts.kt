/*
 * Holds counts of elements, issue severities, released issues and infos.
 */
package com.brasano.core.model.project

data class ElementCounts(
    val elements: Int,
    val minorIssues: Int,
    val majorIssues: Int,
    val releasedIssues: Int,
    val infos: Int
)
