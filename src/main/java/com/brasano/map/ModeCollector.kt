/*
 * Reacts to each emitted map context mode by reshaping the map fragment. It either locks the map
 * to a selection or a preview marker and zooms to the relevant spaces, or reopens the map and
 * undoes the zoom. Housekeeping is handled apart from every other module, based on the view
 * model's latest module. The room, building element and project are read from the activity's view
 * model when each mode arrives, so those values must already be current when the mode changes.
 */
package com.brasano.map

import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.group
import com.brasano.map.MapContextVm.Mode
import com.brasano.mapview.MapMarker
import com.brasano.mapview.MapMode
import com.brasano.mapview.PointD
import com.brasano.qualitytool.toImageResource
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ModeCollector(
    private val activity: MapActivity,
) : FlowCollector<Mode> {
    override suspend fun emit(value: Mode) {
        val mode = value
        // In housekeeping, a write mode locks the map to the whole room group only when some task
        // targets that group; otherwise nothing changes. Any other mode reopens the map and clears
        // the issue and element selection.
        if (activity.vm.latestModule == Module.Housekeeping) {
            if (mode is Mode.Write) {
                val targetRoomGroup = activity.vm.latestRoom!!.groupId
                // first() suspends until the task flow emits, then uses only that one list.
                val housekeepingTasks = activity.vm.housekeepingTasks().first()
                if (housekeepingTasks.any { it.roomGroupId == targetRoomGroup }) {
                    // These are the ids of all rooms in the latest room's group. If the group
                    // can't be found, the list is empty and the map locks with nothing selected.
                    val selectedGroup = activity.vm.latestRoom!!
                        .group(activity.vm.project())
                        ?.rooms
                        ?.map { it.id }
                        ?: emptyList()
                    activity.fragmentMap.updateMode(MapMode.Locked.Selection(selectedGroup))
                    activity.fragmentMap.zoomAndPanTo(selectedGroup)
                }
            } else {
                activity.fragmentMap.updateMode(MapMode.Open)
                activity.fragmentMap.undoZoomPan()
                activity.mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
            }
        } else {
            // Create, unsynced change and, on the hotel flavor only, synced change get a preview
            // with a marker. Other write modes preview just their room, and non-write modes reopen
            // the map.
            when {
                mode is Mode.Write.Create ||
                    mode is Mode.Write.ChangeUnsynced ||
                    (mode is Mode.Write.ChangeSynced && activity.config.flavor == AppFlavor.Hotel) -> {
                    // A smart cast does not carry through the or-ed condition, so the explicit
                    // cast is needed to read entityType.
                    mode as Mode.Write
                    // A selected room element wins. A non-room element or no element falls back to
                    // the latest room under the element creator, and to nothing under any other
                    // module.
                    val selectedElement = activity.vm.latestBuildingElement?.takeIf { it.isRoom }?.id
                        ?: if (activity.vm.latestModule == Module.ElementCreator) {
                            activity.vm.latestRoom!!.id
                        } else {
                            null
                        }
                    // Issues get a cyan circle and building elements get a cyan icon for their
                    // type. Both are placed at (0.0, 0.0) in the latest room, which must be
                    // non-null here.
                    val mapMarker = when (mode.entityType) {
                        is Mode.EntityType.Issue -> {
                            MapMarker.Circle(
                                spaceId = activity.vm.latestRoom!!.id,
                                point = PointD(0.0, 0.0),
                                fillColor = activity.getColor(R.color.cyan_a200),
                                borderColor = null,
                                text = null,
                                textColor = null,
                            )
                        }
                        is Mode.EntityType.BuildingElement -> {
                            MapMarker.Icon(
                                spaceId = activity.vm.latestRoom!!.id,
                                point = PointD(0.0, 0.0),
                                vectorDrawableRes = mode.entityType.type.toImageResource(),
                                fillColor = activity.getColor(R.color.cyan_a200),
                                borderColor = null,
                            )
                        }
                    }
                    activity.fragmentMap.updateMode(MapMode.Locked.Preview(selectedElement, mapMarker))
                    // The map zooms only when there is a space to frame; otherwise it keeps its
                    // current view.
                    if (selectedElement != null) {
                        activity.fragmentMap.zoomAndPanTo(listOf(selectedElement))
                    }
                }
                mode is Mode.Write -> {
                    // The room comes from the entity type, and a null room previews no space and
                    // skips the zoom.
                    val selectedElement = mode.entityType.roomId
                    activity.fragmentMap.updateMode(
                        MapMode.Locked.Preview(
                            spaceId = selectedElement,
                        )
                    )

                    if (selectedElement != null) {
                        activity.fragmentMap.zoomAndPanTo(listOf(selectedElement))
                    }
                }
                else -> {
                    // Unlike in housekeeping, the current selection is left untouched here.
                    activity.fragmentMap.updateMode(MapMode.Open)
                    activity.fragmentMap.undoZoomPan()
                }
            }
        }
    }

}
