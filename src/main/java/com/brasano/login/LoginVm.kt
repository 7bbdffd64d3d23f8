package com.brasano.login

import androidx.lifecycle.ViewModel
import com.brasano.core.model.user.User
import com.brasano.navigation.NavigationService
import com.brasano.navigation.NavigationTarget
import com.brasano.util.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transform

/**
 * ViewModel for the Login screen, responsible for managing login inputs (username and password),
 * checking the login state, and navigating to the project selection screen upon successful login.
 *
 * The [dialogue] function processes input changes, login requests, and state transitions based on the
 * result of the login process. It handles various states including success, failure, and login enabled/disabled.
 *
 * @property loginService The service for handling user login and authentication.
 * @property navigationService The service for handling navigation actions based on login state.
 */
class LoginVm(
    private val loginService: LoginService,
    private val navigationService: NavigationService,
) : ViewModel() {
    // Sealed class for states to represent various app states during the login flow
    sealed class State {
        object LoginDisabled : State() // Represents a disabled login state
        object LoginEnabled : State() // Represents an enabled login state

        data class Success(
            val user: User
        ) : State() // Represents a successful login with user data

        sealed class Failure : State() {
            object InvalidLoginData : Failure() // Represents an invalid login data failure
            object UnexpectedServerError : Failure() // Represents an unexpected server error
            object NoConnection : Failure() // Represents a missing or cancelled connection
        }
    }

    /**
     * Handles login dialogue flow, input changes, login submission, and state transitions based on
     * the login service's result. This method takes in flows for username and password changes and
     * login button clicks, and processes the login logic.
     *
     * @param usernameChanges Flow of changes in the username input field.
     * @param passwordChanges Flow of changes in the password input field.
     * @param submitClicks Flow of clicks on the login button.
     * @return A flow representing different states of the login process (e.g., success, failure).
     */
    fun dialogue(
        usernameChanges: Flow<CharSequence>,
        passwordChanges: Flow<CharSequence>,
        submitClicks: Flow<Unit>
    ): Flow<State> {
        // These three vars belong to one call of dialogue and are shared by both branches of the
        // merged flow, so clicks always read the inputs of that same call.
        var currentUsername = "" // Store the current username
        var currentPassword = "" // Store the current password
        var loginEnabled = false // Track if login is enabled based on inputs

        // Combine username and password changes and update current values
        val inputChangesResults = usernameChanges
            .combine(passwordChanges) { username, password ->
                username to password
            }
            .onEach { (u, p) ->
                currentUsername = u.toString()
                // This runs before the map below, so the stored values are already current when
                // loginEnabled switches to true.
                currentPassword = p.toString()
            }
            .map { (username, password) ->
                if (username.isNotBlank() && password.isNotBlank()) {
                    State.LoginEnabled
                } else State.LoginDisabled
            }
            .onEach { loginEnabled = it is State.LoginEnabled }

        // Handle submit clicks for login
        val submitResults = submitClicks
            .filter { loginEnabled }
            .map {
                // combine emits only after both fields have emitted once. Until then loginEnabled
                // stays false and clicks are dropped, so these values are never the initial empty
                // strings at submit time.
                currentUsername to currentPassword
            }
            .transform { (username, password) ->
                emit(State.LoginDisabled) // Disable login while processing
                val result = loginService.login(username, password) // Perform login
                when (result) {
                    is Resource.Success -> {
                        // Navigation is requested before Success is emitted, so collectors see
                        // Success only after the move to project selection has been started.
                        navigateToNext()
                        emit(State.Success(result.data))
                    }

                    is Resource.Failure.Cancelled,
                    is Resource.Failure.Network -> {
                        emit(State.Failure.NoConnection)
                        // A failure is emitted once and then followed by LoginEnabled, so the
                        // button becomes usable again for another attempt.
                        emit(State.LoginEnabled)
                    }

                    is Resource.Failure.Server.Http -> {
                        // Only this status code counts as bad credentials. Every other HTTP status
                        // is reported as an unexpected server error.
                        if (result.code == CODE_INVALID_LOGIN_DATA) {
                            emit(State.Failure.InvalidLoginData)
                        } else emit(State.Failure.UnexpectedServerError)
                        emit(State.LoginEnabled)
                    }

                    is Resource.Failure.Server.UnexpectedResponse -> {
                        emit(State.Failure.UnexpectedServerError)
                        emit(State.LoginEnabled)
                    }
                }
            }

        // Merge the input changes and submit results into one flow
        return merge(inputChangesResults, submitResults)
            .onStart {
                // This runs before either input or click flow is collected, so an existing session
                // yields Success ahead of any input state.
                if (loginService.isLoggedIn()) {
                    navigateToNext() // Navigate to the next screen if logged in
                    emit(State.Success(loginService.requireCurrentUser())) // Emit the success state
                }
            }
    }

    private fun navigateToNext() {
        navigationService.navigateTo(
            target = NavigationTarget.SelectProject,
            finishCurrent = true
        )
    }

    companion object {
        /**
         * Compared against Resource.Failure.Server.Http.code.
         */
        private const val CODE_INVALID_LOGIN_DATA = 403 // HTTP error code for invalid login data
    }
}
