/*
 * A function object that looks up an ImageRepo in the Koin container of the given callbacks on
 * each invocation.
 */
package com.brasano.sync

import android.content.ComponentCallbacks
import com.brasano.images.ImageRepo
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class InjectImageRepo(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ImageRepo {
    /**
     * The qualifier and parameter factory go to Koin unchanged; null means an unqualified lookup
     * without parameters.
     */
    override fun invoke() = callbacks.getKoin().get<ImageRepo>(qualifier, parameters)
}
