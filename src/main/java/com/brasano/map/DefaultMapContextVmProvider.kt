/*
 * Resolves a DefaultMapContextVm from the activity's Koin container whenever it is invoked, so it
 * can serve as a plain ViewModel factory function; the captured qualifier, state, owner and
 * parameter suppliers are passed through unchanged.
 */
package com.brasano.map

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class DefaultMapContextVmProvider
constructor(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ViewModel {

    // Each call goes back to Koin, and Koin's owner decides whether an existing instance is
    // reused.
    override fun invoke(): ViewModel =
        activity.getKoin()
            .getViewModel(
                qualifier,
                state,
                owner,
                DefaultMapContextVm::class,
                parameters,
            )
}
