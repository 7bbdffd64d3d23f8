package com.brasano.util.architecture

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Base class for reactive view models.
 */
abstract class ReactiveViewModel<EVENT : Any, VIEWSTATE : Any> : ViewModel() {

    /**
     * Bind a stream of user events in the form of [intents] to this view model and return a stream of view states.
     */
    abstract fun bind(intents: SharedFlow<EVENT>): Flow<VIEWSTATE>
}
