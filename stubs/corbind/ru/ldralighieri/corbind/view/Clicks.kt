// Stand-in for Corbind's view bindings, which are not served here: the members this app calls,
// each a flow of the listener's events that removes its listener when collection ends.
package ru.ldralighieri.corbind.view

import android.view.MenuItem
import android.view.View
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun View.clicks(): Flow<Unit> = callbackFlow {
    setOnClickListener { trySend(Unit) }
    awaitClose { setOnClickListener(null) }
}

/** Each click of the item, which counts as handled. */
fun MenuItem.clicks(): Flow<MenuItem> = callbackFlow {
    setOnMenuItemClickListener {
        trySend(it)
        true
    }
    awaitClose { setOnMenuItemClickListener(null) }
}
