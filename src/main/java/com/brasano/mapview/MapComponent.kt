/*
 * Wraps an internal MapView as a reactive component. The view's intents are shared through the
 * lifecycle scope. States pushed into the mutable flow are drawn by a collector launched once the
 * lifecycle is started. Each state updates the view and then pans to its location's marker, or to
 * its space when no marker is set. The other methods pass commands straight to the view.
 */
package com.brasano.mapview

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.brasano.mapview.internal.MapView
import com.brasano.util.architecture.ReactiveViewComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn

class MapComponent(
    context: Context,
    leftOverlaySize: Float,
    lifecycleScope: LifecycleCoroutineScope
) : ReactiveViewComponent<View, MapIntent, MapState> {

    private val _view = MapView(context, leftOverlaySize, lifecycleScope)

    override val view: View = _view

    /**
     * The view's intents are collected only while someone subscribes, with no replay, so intents
     * emitted with no subscriber are lost.
     */
    override val intents: SharedFlow<MapIntent> = _view.intents
        .shareIn(lifecycleScope, SharingStarted.WhileSubscribed())

    override val states: MutableStateFlow<MapState> =
        MutableStateFlow(
            MapState(
                emptyList(),
                emptyList(),
                null,
                MapState.Selection.Nothing,
                MapState.Selection.Nothing,
                0,
                0
            )
        )

    init {
        // Collection pauses below the started state. When the coroutine ends or is cancelled,
        // onCompletion calls cleanup on the view.
        lifecycleScope.launchWhenStarted {
            states
                .onCompletion { _view.cleanup() }
                .collect {
                    _view.updateState(it)
                    // Prefer panning to the marker; fall back to the space
                    it.location.markerId?.let { markerId -> _view.panToMarker(markerId) }
                        ?: it.location.spaceId?.let { spaceId -> _view.panToSpace(spaceId) }
                }
        }
    }

    fun updateMode(mode: MapMode) {
        _view.updateMode(mode)
    }

    fun zoomAndPanTo(spaceIds: List<String>) {
        _view.zoomAndPanTo(spaceIds)
    }

    fun panToMarker(markerId: String) {
        _view.panToMarker(markerId)
    }

    fun panToSpace(spaceId: String) {
        _view.panToSpace(spaceId)
    }

    fun goBack() {
        _view.goBack()
    }
}
