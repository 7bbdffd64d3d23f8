/*
 * The two kinds of issue; the type name also prefixes Issue.id.
 */
package com.brasano.core.model.project

enum class IssueType {
    Defect,
    Info,
}
