/*
 * Describes whether the map may be zoomed and panned; Open and Preview allow it, Selection does
 * not.
 */
package com.brasano.mapview

sealed class MapMode {
    abstract val canZoomPan: Boolean
    object Open : MapMode() {
        override val canZoomPan: Boolean = true
    }
    sealed class Locked : MapMode() {
        abstract val spaceIds: List<String>
        data class Preview(
            val spaceId: String?,
            val marker: MapMarker? = null
        ) : Locked() {
            // A null spaceId gives an empty list; otherwise the list has exactly one element.
            override val spaceIds: List<String> = listOfNotNull(spaceId)
            override val canZoomPan: Boolean = true
        }
        data class Selection(
            override val spaceIds: List<String>
        ) : Locked() {
            override var canZoomPan: Boolean = false
                private set
        }
    }
}
