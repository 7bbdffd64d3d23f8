/*
 * Acts as a function that obtains IssueDetailVm through Koin's getViewModel, forwarding the stored
 * qualifier, saved-state, owner and parameter lambdas on every call.
 */
package com.brasano.map.issues

import android.os.Bundle
import androidx.fragment.app.Fragment

import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class IssueDetailVmProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?,
) : () -> IssueDetailVm {
    /**
     * The owner's ViewModel store decides reuse, so repeated calls for one owner return the same
     * instance.
     */
    override operator fun invoke(): IssueDetailVm =
        fragment.getKoin().getViewModel(qualifier, state, owner, IssueDetailVm::class, parameters)
}
