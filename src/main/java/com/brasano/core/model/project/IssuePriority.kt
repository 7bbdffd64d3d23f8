/*
 * Issue priorities, each with a severity from 0 for Unrated up to 2 for Major.
 */
package com.brasano.core.model.project

enum class IssuePriority(val severity: Int) {
    Unrated(0),
    Minor(1),
    Major(2),
}
