// Stand-in for Corbind's SwipeRefreshLayout binding, which is not served here: the member this
// app calls.
package ru.ldralighieri.corbind.swiperefreshlayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Each refresh the user starts by swiping. */
fun SwipeRefreshLayout.refreshes(): Flow<Unit> = callbackFlow {
    setOnRefreshListener { trySend(Unit) }
    awaitClose { setOnRefreshListener(null) }
}
