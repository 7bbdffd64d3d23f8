/*
 * Looks up the NavigationService in Koin's root scope every time the function is invoked. The
 * qualifier and parameters supplier are forwarded unchanged, and the component callbacks only
 * provide access to the Koin instance.
 */
package com.brasano.map.issues

import android.content.ComponentCallbacks

import com.brasano.navigation.NavigationService

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class NavigationServiceInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> NavigationService {
    override fun invoke(): NavigationService =
        callbacks.getKoin().scopeRegistry.rootScope.get(NavigationService::class, qualifier, parameters)
}
