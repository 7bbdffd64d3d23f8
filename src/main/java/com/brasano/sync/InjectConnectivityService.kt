/*
 * A function object that fetches a ConnectivityService from the Koin container reachable through
 * the given callbacks, on every call.
 */
package com.brasano.sync

import android.content.ComponentCallbacks
import com.brasano.backendapi.ConnectivityService
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class InjectConnectivityService(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ConnectivityService {
    /**
     * The qualifier and parameter factory go to Koin unchanged; null means an unqualified lookup
     * without parameters.
     */
    override fun invoke() = callbacks.getKoin().get<ConnectivityService>(qualifier, parameters)
}
