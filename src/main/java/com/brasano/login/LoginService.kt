/*
 * Contract for the login session: check or require the current user, log in by suspending, log
 * out.
 */
package com.brasano.login

import com.brasano.core.model.user.User
import com.brasano.util.Resource

interface LoginService {

    fun isLoggedIn(): Boolean

    fun requireCurrentUser(): User

    suspend fun login(username: String, password: String): Resource<User>

    fun logout()

}
