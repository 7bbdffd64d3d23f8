/*
 * An activity with no screen of its own. When created, it asks the injected NavigationService to
 * open the login target and then closes itself.
 */
package com.brasano.construction

import android.app.Activity
import android.os.Bundle
import com.brasano.navigation.NavigationService
import com.brasano.navigation.NavigationTarget
import org.koin.android.ext.android.inject

class BootstrapActivity : Activity() {

    private val navigationService by inject<NavigationService>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigationService.navigateTo(NavigationTarget.Login)
        // Closing right after the hand-off keeps this activity off the back stack.
        finish()
    }
}
