/*
 * Builds a ViewModelOwner that uses the same fragment as both its view-model store owner and its
 * saved-state registry owner.
 */
package com.brasano.map.issues

import androidx.fragment.app.Fragment

import org.koin.androidx.viewmodel.ViewModelOwner

class FragmentViewModelOwnerProvider(private val fragment: Fragment) : () -> ViewModelOwner {
    override fun invoke(): ViewModelOwner = ViewModelOwner.from(fragment, fragment)
}
