/*
 * Lazily resolves CameraService from the root scope of the Koin instance reached through the given
 * ComponentCallbacks.
 */
package com.brasano.map

import android.content.ComponentCallbacks

import com.brasano.images.CameraService

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectCameraService
constructor(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> CameraService {

    // Lookup happens per invocation, so a missing definition fails here and not when the object is
    // built.
    override fun invoke(): CameraService =
        callbacks
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                CameraService::class,
                qualifier,
                parameters,
            )
}
