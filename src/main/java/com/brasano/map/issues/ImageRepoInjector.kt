/*
 * Looks up the ImageRepo in Koin's root scope on every invocation. The qualifier and parameters
 * supplier are passed through unchanged, and the component callbacks are used only to reach the
 * Koin instance.
 */
package com.brasano.map.issues

import android.content.ComponentCallbacks

import com.brasano.images.ImageRepo

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ImageRepoInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ImageRepo {
    override fun invoke(): ImageRepo =
        callbacks.getKoin().scopeRegistry.rootScope.get(ImageRepo::class, qualifier, parameters)
}
