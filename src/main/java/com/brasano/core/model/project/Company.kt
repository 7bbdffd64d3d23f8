/*
 * Company within a project, ordered by name ignoring case under the default locale.
 */
package com.brasano.core.model.project

import java.util.Locale

data class Company(
    val projectId: String,
    val companyId: String,
    val name: String
) : Comparable<Company> {
    override operator fun compareTo(other: Company): Int =
        name.lowercase(Locale.getDefault()).compareTo(other.name.lowercase(Locale.getDefault()))
}
