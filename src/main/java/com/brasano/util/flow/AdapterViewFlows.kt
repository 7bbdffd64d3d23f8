package com.brasano.util.flow

import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive
import timber.log.Timber

/**
 * A flow of selected item positions.
 *
 * This function allows library users to avoid having to handle "programmatic" selection.
 * Library users can distinguish between change events from the `AdapterView` and changes coming
 * from the code making the subscription by setting a tag on the view.
 *
 *     val spinner = Spinner(context)
 *
 *     // ...
 *
 *     spinner.setTag("foo")
 *     spinner.setSelection(rowNumber)
 *     spinner.setTag(null)
 *
 * If the received tag is null the flow will emit a new selection value. If other values of the tag
 * is received, the flow will skip the event.
 *
 * __Each starting new flow will clear the tag.__
 *
 * > Note: This function returns a "cold" flow and does not add any `OnItemSelectedListener` before
 * a subscription is started.
 *
 * Emits [AdapterView.INVALID_POSITION] if nothing is selected.
 */
fun <T : Adapter> AdapterView<T>.itemSelectionsIgnoringTagged(): Flow<Int> {
    return callbackFlow {
        // Emits the current position first, so a collector sees the selection before any change;
        // this may be INVALID_POSITION.
        trySend(selectedItemPosition)
        // Replaces any listener already on the view, so only the latest collecting flow receives
        // events.
        onItemSelectedListener = listener(this, { tag }, { tag = it }) {
            trySend(it)
        }
        awaitClose {
            onItemSelectedListener = null
        }
    }
        .onStart {
            // Clear the tag
            tag?.let {
                // Checking for planted trees skips building the message when nothing would log it.
                if (Timber.treeCount() > 0) {
                    Timber.w("Using 'itemSelectionsIgnoringTagged' on an AdapterView that has a tag already: $it")
                }
                tag = null
            }
        }
}

private fun listener(
    scope: CoroutineScope,
    getTag: () -> Any?,
    setTag: (Any?) -> Unit,
    emitter: (Int) -> Unit
) =
    object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            onEvent(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            onEvent(AdapterView.INVALID_POSITION)
        }

        private fun onEvent(position: Int) {
            // Events arriving after the flow's scope is cancelled are dropped.
            if (scope.isActive) {
                val oldTag = getTag()
                // The tag is cleared before the check, so a tagged selection suppresses only one
                // event; later events emit again.
                setTag(null)
                if (oldTag == null) {
                    emitter(position)
                }
            }
        }
    }
