/*
 * Supplies a Koin ViewModelOwner in which the activity is both the store owner and the saved-state
 * registry owner.
 */
package com.brasano.map

import androidx.activity.ComponentActivity

import org.koin.androidx.viewmodel.ViewModelOwner

class ViewModelOwnerFromActivity
constructor(
    private val activity: ComponentActivity,
) : () -> ViewModelOwner {

    override fun invoke(): ViewModelOwner =
        ViewModelOwner.from(activity, activity)
}
