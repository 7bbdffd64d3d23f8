/*
 * Registers with Koin a single shared DefaultLoginService, built from the Android context, two
 * injected values and the external pictures directory, plus a LoginVm.
 */
package com.brasano.login

import android.os.Environment
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val loginModule = module {
    single<LoginService> {
        DefaultLoginService(
            androidContext(),
            get(),
            get(),
            androidContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        )
    }
    viewModel {
        LoginVm(
            get(),
            get()
        )
    }
}
