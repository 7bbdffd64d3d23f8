/*
 * Looks up the AppConfiguration in Koin's root scope each time it is invoked. The qualifier and
 * parameters supplier are passed straight through, and the component callbacks only supply the
 * Koin instance.
 */
package com.brasano.map.issues

import android.content.ComponentCallbacks

import com.brasano.core.model.AppConfiguration

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppConfigurationInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppConfiguration {
    override fun invoke(): AppConfiguration =
        callbacks.getKoin().scopeRegistry.rootScope.get(AppConfiguration::class, qualifier, parameters)
}
