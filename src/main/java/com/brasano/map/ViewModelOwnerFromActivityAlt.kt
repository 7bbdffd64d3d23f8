package com.brasano.map

import androidx.activity.ComponentActivity

import org.koin.androidx.viewmodel.ViewModelOwner

class ViewModelOwnerFromActivityAlt
constructor(
    private val activity: ComponentActivity,
) : () -> ViewModelOwner {

    // Same as ViewModelOwnerFromActivity: the activity supplies store and saved-state registry.
    override fun invoke(): ViewModelOwner =
        ViewModelOwner.from(activity, activity)
}
