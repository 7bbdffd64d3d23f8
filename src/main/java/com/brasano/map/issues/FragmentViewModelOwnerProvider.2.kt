package com.brasano.map.issues

import androidx.fragment.app.Fragment

import org.koin.androidx.viewmodel.ViewModelOwner

internal class FragmentViewModelOwnerProvider(private val fragment: Fragment) : () -> ViewModelOwner {
        /**
         * The fragment serves as both the view model store owner and the state registry owner.
         */
        override fun invoke(): ViewModelOwner = ViewModelOwner.from(fragment, fragment)
    }
