package com.brasano.security

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val securityModule = module {
    single { EncryptedPreferencesProvider(androidContext()) }
}
