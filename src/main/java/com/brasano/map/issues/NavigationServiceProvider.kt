/*
 * Acts as a function that resolves NavigationService from Koin's root scope on every call, using
 * the Koin instance reached through the given component callbacks.
 */
package com.brasano.map.issues

import android.content.ComponentCallbacks

import com.brasano.navigation.NavigationService

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class NavigationServiceProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> NavigationService {
    /**
     * The qualifier and parameters are passed unchanged to the root-scope lookup.
     */
    override operator fun invoke(): NavigationService =
        callbacks.getKoin().scopeRegistry.rootScope.get(NavigationService::class, qualifier, parameters)
}
