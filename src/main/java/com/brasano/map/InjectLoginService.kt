/*
 * Lazily resolves LoginService from the root scope of the Koin instance reached through the given
 * ComponentCallbacks.
 */
package com.brasano.map

import android.content.ComponentCallbacks

import com.brasano.login.LoginService

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectLoginService
constructor(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> LoginService {

    // The qualifier picks among several LoginService definitions, and parameters feeds factory
    // arguments when the definition needs them.
    override fun invoke(): LoginService =
        callbacks
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                LoginService::class,
                qualifier,
                parameters,
            )
}
