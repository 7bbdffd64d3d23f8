/*
 * Holds one immutable snapshot of the map: its spaces, markers, optional PDF, selection, location,
 * and highlight colors. Selection names the picked space and/or marker ids.
 */
package com.brasano.mapview

data class MapState(
    val spaces: List<MapSpace>,
    val markers: List<MapMarker>,
    val pdf: MapPdf?,
    val selection: Selection,
    val location: Selection,
    val selectedSpaceColor: Int,
    val selectedMarkerColor: Int
) {

    /**
     * Every variant answers both ids, with null for the one it lacks, so readers need not check
     * the variant.
     */
    sealed class Selection {
        abstract val spaceId: String?
        abstract val markerId: String?

        object Nothing : Selection() {
            override val spaceId: String? get() = null
            override val markerId: String? get() = null
        }

        data class Space(override val spaceId: String) : Selection() {
            override val markerId: String? get() = null
        }

        data class Marker(override val markerId: String) : Selection() {
            override val spaceId: String? get() = null
        }

        data class SpaceAndMarker(override val spaceId: String, override val markerId: String) : Selection()
    }

    val spacesById: Map<String, MapSpace> by lazy {
        // This map is built on first read. If two spaces share an id, associateBy keeps the later
        // one.
        spaces.associateBy { it.id }
    }

    val markersById: Map<String, MapMarker> by lazy {
        markers.associateBy { it.id }
    }
}
