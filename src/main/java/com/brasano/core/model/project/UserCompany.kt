/*
 * Immutable value that pairs one project id with one company id.
 */
package com.brasano.core.model.project

data class UserCompany(
        val projectId: String,
        val companyId: String
)
