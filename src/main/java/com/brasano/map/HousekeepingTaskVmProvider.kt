/*
 * Builds the housekeeping task view model on demand through Koin, in the same form as
 * DefaultMapContextVmProvider but for HousekeepingTaskVm. The suppliers for state, owner and
 * parameters stay unevaluated until invoke runs, so they are read at lookup time rather than at
 * construction.
 */
package com.brasano.map

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel

import com.brasano.map.hotel.task.HousekeepingTaskVm

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.androidx.viewmodel.ViewModelOwner

class HousekeepingTaskVmProvider
constructor(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ViewModel {

    // The owner supplier fixes which store holds the instance, so two callers with the same owner
    // get the same view model.
    override fun invoke(): ViewModel =
        activity.getKoin()
            .getViewModel(
                qualifier,
                state,
                owner,
                HousekeepingTaskVm::class,
                parameters,
            )
}
