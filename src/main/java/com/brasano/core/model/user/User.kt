/*
 * Immutable user record with nullable name and permission fields, plus credentials.
 */
package com.brasano.core.model.user

data class User(
        val id: String,
        val firstName: String?,
        val lastName: String?,
        val permissions: String?,
        val credentials: Credentials
)

/**
 * Null whenever lastName is null. If firstName is null, the space is dropped too, so (null,
 * "Lopes") gives "Lopes" and ("Ana", "Lopes") gives "Ana Lopes".
 */
val User.fullname
    get() = if (lastName == null) null else (firstName?.plus(" ") ?: "") + lastName
