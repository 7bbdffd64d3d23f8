/*
 * Fetches the AppConfiguration singleton from the Koin root scope each time it is invoked, rather
 * than from any activity or fragment scope.
 */
package com.brasano.map

import android.content.ComponentCallbacks

import com.brasano.core.model.AppConfiguration

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectAppConfiguration
constructor(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppConfiguration {

    // A null qualifier selects the unnamed definition, and parameters is handed over as a
    // supplier, not evaluated here.
    override fun invoke(): AppConfiguration =
        callbacks
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                AppConfiguration::class,
                qualifier,
                parameters,
            )
}
