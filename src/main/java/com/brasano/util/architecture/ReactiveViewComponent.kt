package com.brasano.util.architecture

import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Interface for views with a view model driven by a reactive stream.
 */
interface ReactiveViewComponent<V : View, INTENT : Any, STATE : Any> {
    /**
     * The view to be rendered to the scene graph.
     */
    val view: V

    /**
     * A stream of user events in the form of intents that can be bound to a [ReactiveViewModel].
     */
    val intents: SharedFlow<INTENT>

    /**
     * A stream of values of type [STATE] interpreted as new values to render in the view.
     */
    val states: MutableStateFlow<STATE>
}
