// Stand-in for Splitties' lifecycle coroutines extensions, which are not served here: the member
// this app calls.
package splitties.lifecycle.coroutines

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/** Whether the lifecycle is at least resumed: the current value first, then each change. */
fun Lifecycle.isResumedFlow(): Flow<Boolean> = callbackFlow {
    val observer = LifecycleEventObserver { _, _ ->
        trySend(currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    addObserver(observer)
    awaitClose { removeObserver(observer) }
}.flowOn(Dispatchers.Main).distinctUntilChanged()
