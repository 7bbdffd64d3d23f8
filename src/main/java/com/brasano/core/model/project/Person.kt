/*
 * Holds a person's id and optional first and last names, and derives a full name from them.
 */
package com.brasano.core.model.project

data class Person(
        val id: String,
        val firstName: String?,
        val lastName: String?
) {
    /**
     * A null name part becomes empty and trim removes the leftover space, so a person with both
     * names null gets an empty string.
     */
    val fullName get() = "${firstName ?: ""} ${lastName ?: ""}".trim()
}
