/*
 * Models network state as offline or online, with online split into metered and unmetered.
 */
package com.brasano.core.model

sealed class Connectivity {

    object Offline : Connectivity()

    sealed class Online : Connectivity() {

        object Unmetered : Online()

        object Metered : Online()
    }
}
