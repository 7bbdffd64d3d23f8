/*
 * A function object that returns a LegacyImageRepo from the Koin container of the given callbacks
 * whenever it is invoked.
 */
package com.brasano.sync

import android.content.ComponentCallbacks
import com.brasano.images.LegacyImageRepo
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class InjectLegacyImageRepo(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> LegacyImageRepo {
    /**
     * The qualifier and parameter factory go to Koin unchanged; null means an unqualified lookup
     * without parameters.
     */
    override fun invoke() = callbacks.getKoin().get<LegacyImageRepo>(qualifier, parameters)
}
