/*
 * Handles each image-click signal from the fragment's state. When the issue's sync state is
 * Created, it passes the state to chooseImageAction; otherwise it shows the stored image path
 * fullscreen.
 */
package com.brasano.map.issues

import com.brasano.core.model.SyncState

import kotlinx.coroutines.flow.FlowCollector

internal class HandleImageClickCollector(
    private val state: EditIssueFragment.State,
    private val fragment: EditIssueFragment
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A null issue also takes the else branch, and when imagePath is null the click is
        // ignored.
        if (state.issue?.syncState == SyncState.Created)
            fragment.chooseImageAction(state)
        else state.imagePath?.let { fragment.viewFullscreenImage(it) }
    }
}
