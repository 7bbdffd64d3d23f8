/*
 * Lists the scopes a forced refresh can cover: none, projects, issues or all.
 */
package com.brasano.core.model

enum class ForceRefreshType {
    None,
    Projects,
    Issues,
    All
}
