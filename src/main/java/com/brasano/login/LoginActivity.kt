/*
 * Drives the login screen by turning the email and password text changes and the login button
 * clicks into flows, handing them to LoginVm.dialogue and collecting the states it emits. Each
 * state either switches the login button's enabled flag or, for a failure, shows a snackbar with a
 * matching string resource. A success leaves the screen unchanged here. Collection runs in
 * lifecycleScope.launchWhenStarted, so it suspends while the activity is below the started state
 * and stops with its lifecycle.
 */
package com.brasano.login

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.AppConfiguration
import com.brasano.login.LoginVm.State.Failure
import com.brasano.login.LoginVm.State.LoginDisabled
import com.brasano.login.LoginVm.State.LoginEnabled
import com.brasano.login.LoginVm.State.Success
import com.brasano.util.showSnackBarWithOkButton
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.flow.collect
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import ru.ldralighieri.corbind.view.clicks
import ru.ldralighieri.corbind.widget.textChanges

class LoginActivity : AppCompatActivity(R.layout.activity_login) {

    private val configuration by inject<AppConfiguration>()
    private val vm by viewModel<LoginVm>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (configuration.isDebug) {
            input_email.setText("")
            input_password.setText("")
        }

        lifecycleScope.launchWhenStarted {
            val emailChanges = input_email.textChanges()
            val passwordChanges = input_password.textChanges()
            val loginClicks = button_login.clicks()

            // All three input flows are built inside the coroutine and passed together, so the
            // view model receives them only after the activity has started.
            vm
                .dialogue(emailChanges, passwordChanges, loginClicks)
                .collect { state ->

                    when (state) {
                        LoginDisabled -> button_login.isEnabled = false
                        LoginEnabled -> button_login.isEnabled = true
                        is Success -> Unit
                        Failure.InvalidLoginData ->
                            showMessage(R.string.i18n_invalid_username_or_password)
                        Failure.NoConnection ->
                            showMessage(R.string.i18n_require_connection_for_login)
                        Failure.UnexpectedServerError ->
                            showMessage(R.string.i18n_generic_server_error)
                    }
                }
        }
    }

    /**
     * Every failure message goes through here, so each one appears on coordinator_layout with an
     * OK button.
     */
    private fun showMessage(@StringRes resourceId: Int) {
        coordinator_layout.showSnackBarWithOkButton(resourceId)
    }
}
