/*
 * A function object that asks Koin for an EditIssueVm for the given fragment on every call. It
 * passes the qualifier, the optional saved-state bundle supplier, the owner supplier and the
 * parameters unchanged to getViewModel, which resolves the view model through that owner.
 */
package com.brasano.map.issues

import android.os.Bundle

import androidx.fragment.app.Fragment

import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EditIssueVmProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?
) : () -> EditIssueVm {
    override fun invoke(): EditIssueVm = fragment.getKoin().getViewModel(qualifier, state, owner, EditIssueVm::class, parameters)
}
