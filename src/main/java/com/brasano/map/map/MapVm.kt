/*
 * Builds the map screen's state stream by merging three flows over the shared MapContextVm. The
 * first rebuilds a full MapState from building elements, footprints, issues, housekeeping tasks
 * and hotel room status for the current building part and floor. The second patches only the
 * selection and location of the last built state. The third turns map touches into select calls.
 * The rebuild restarts only when the building part or floor id changes, and the selection patch
 * relies on the `mapState` variable that the rebuild fills.
 */
package com.brasano.map.map

import android.content.Context
import android.graphics.Color
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.documents.DocumentRepo
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.map.ViewState
import com.brasano.mapview.MapIntent
import com.brasano.mapview.MapMarker
import com.brasano.mapview.MapPdf
import com.brasano.mapview.MapSpace
import com.brasano.mapview.MapState
import com.brasano.mapview.R
import com.brasano.mapview.RectD
import com.brasano.mapview.asLinearRing
import com.brasano.mapview.asPoint
import com.brasano.mapview.centroid
import com.brasano.util.u
import com.brasano.util.architecture.ReactiveViewModel
import com.brasano.util.flow.combine
import com.brasano.util.flow.swallow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest

class MapVm(
    val config: AppConfiguration,
    private val context: Context,
    val mapContextVm: MapContextVm,
    val documentRepo: DocumentRepo
) : ReactiveViewModel<MapIntent, MapState>() {

    /**
     * Colours handed unchanged into every built MapState for the selected space and the selected
     * marker.
     */
    val roomColorSelected = 0x9000BCD4.u
    val markerColorSelected = 0xFF80DEEA.u

    /**
     * The returned flow emits whenever the rebuild or the selection patch produces a state.
     * Intents are collected only as a side effect, and their flow is run through swallow.
     */
    override fun bind(intents: SharedFlow<MapIntent>): Flow<MapState> {
        // last built state, reused when only the selection changes
        var mapState: MapState? = null
        // The outer transformLatest is keyed on the (buildingPart.id, floor.id) pair. Changing
        // floor cancels the old element, footprint and issue subscriptions, while other viewState
        // changes reach them only through the inner combine.
        return merge(
            mapContextVm
                .viewState
                .distinctUntilChangedBy { it.buildingPart.id to it.floor.id }
                .transformLatest { buildingElements ->
                    emitAll(combine(
                        mapContextVm.viewState,
                        mapContextVm.buildingElementsForBpAndFloor(buildingElements.buildingPart.id, buildingElements.floor.id, true)
                    ))
                }
                .transformLatest { (ctx, buildElemens) ->
                    emitAll(combine(
                        flowOf(ctx),
                        flowOf(buildElemens),
                        mapContextVm.footprintsForBpAndFloor(ctx.buildingPart.id, ctx.floor.id),
                        mapContextVm.issuesForBpAndFloor(ctx.buildingPart.id, ctx.floor.id),
                        mapContextVm
                            .module
                            .distinctUntilChangedBy { it == Module.Housekeeping }
                            .transformLatest { currentModule ->
                                if (currentModule == Module.Housekeeping) {
                                    // Tasks are keyed by roomGroupId so toSpaces can look them up
                                    // by each element's groupId. If two tasks share a group,
                                    // associateBy keeps the later one.
                                    emitAll(mapContextVm.housekeepingTasks().map { tasks ->
                                        tasks.associateBy { it.roomGroupId }
                                    })
                                } else {
                                    // Outside Housekeeping the map is null, so toSpaces falls back
                                    // to black borders. The distinct check above means switching
                                    // between two non-housekeeping modules re-emits nothing.
                                    emitAll(flowOf(null))
                                }
                            },
                        if (config.flavor == AppFlavor.Hotel) mapContextVm.hotelRoomUnitStatus() else flowOf(null)
                    ))
                }
                .map { (vs, buildingElements, footprints, issues, housekeepingTasks, hotelRoomUnitStatus) ->
                    val issuesWithBuildingElementId = issues
                        .groupBy { it.buildingElementId }
                    // Only the last footprint is used. With no footprints, `pdf` is null and the
                    // state has no background page.
                    val footprint = footprints.lastOrNull()
                    // A MapPdf is built only when the footprint has a fileId and documentRepo.find
                    // returns a file for it. Otherwise `pdf` stays null.
                    val pdf = footprint?.let {
                        it.fileId
                        ?.let { fileId -> documentRepo.find(mapContextVm.projectId, fileId) }
                        ?.let { file ->
                            MapPdf(
                                file,
                                it.pageNum,
                                it.pageWidth,
                                it.pageHeight,
                                RectD(
                                    it.rectangle.left,
                                    it.rectangle.top,
                                    it.rectangle.right,
                                    it.rectangle.bottom
                                ),
                                it.rotation
                            )
                        }
                    }
                    // The built state is stored in `mapState` so later selection-only updates can
                    // copy it instead of rebuilding spaces and markers.
                    MapState(
                        spaces = toSpaces(buildingElements, housekeepingTasks, hotelRoomUnitStatus),
                        markers = toMarkers(buildingElements.map {
                            // Elements with no issues get an empty list, so non-room icons are
                            // still drawn, just without issue colours.
                            it to (issuesWithBuildingElementId[it.id] ?: emptyList())
                        }),
                        pdf = pdf,
                        selection = vs.toSelection(),
                        location = vs.toLocation(),
                        selectedSpaceColor = roomColorSelected,
                        selectedMarkerColor = markerColorSelected
                    ).also { mapState = it }
                },
            mapContextVm.viewState.mapNotNull { vs ->
                mapState = mapState?.copy(selection = vs.toSelection(), location = vs.toLocation())
                // mapNotNull holds back selection updates until the first full state exists. After
                // that, every viewState emission re-emits the cached state with a fresh selection
                // and location.
                mapState
            },
            intents.onEach {
                // Each branch looks up the current entity once with first() and selects it only if
                // the lookup returns non-null, so a stale id selects nothing.
                when (it) {
                    is MapIntent.MarkerSelected -> when(val m = it.marker) {
                        is MapMarker.Icon -> {
                            // Icon markers carry building element ids, because toMarkers builds
                            // them from non-room elements.
                            mapContextVm
                                .buildingElement(m.id)
                                .first()
                                ?.let(Selection::BuildingElement)
                                ?.let { selection -> mapContextVm.select(selection) }
                        }
                        is MapMarker.Circle -> {
                            // Circle ids are issue ids, except the aggregate circle built in
                            // toMarkers, which carries a random UUID.
                            mapContextVm
                                .issue(m.id)
                                .first()
                                ?.let(Selection::Issue)
                                ?.let { selection -> mapContextVm.select(selection) }
                        }
                    }
                    is MapIntent.SpaceSelected -> {
                        mapContextVm
                            .buildingElement(it.space.id)
                            .first()
                            ?.let(Selection::BuildingElement)
                            ?.let { selection -> mapContextVm.select(selection) }
                    }
                    is MapIntent.PointTouched -> {
                        // The touched map point is stored as float coordinates, and then both the
                        // issue and the building element selections are cleared.
                        mapContextVm.updateCoords(it.point.x.toFloat() to it.point.y.toFloat())
                        mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
                    }
                }
            }.swallow()
        )
    }

    /**
     * Maps the selected element and issue pair to a MapState selection using the shared rules in
     * toSelection.
     */
    fun ViewState.toSelection(): MapState.Selection {
        return toSelection(buildingElement, issue)
    }

    /**
     * Chooses what to highlight. Example: a room with an issue that has coords gives
     * SpaceAndMarker(roomId, issueId). The same room with an issue without coords gives
     * Space(roomId). A non-room element with any issue gives Marker(elementId), ignoring the
     * issue. An issue without an element gives Nothing.
     */
    private fun toSelection(
        be: BuildingElement?,
        issue: Issue?
    ): MapState.Selection {
        return when {
            be != null && issue != null -> {
                if (be.isRoom) {
                    if (issue.coords != null) {
                        MapState.Selection.SpaceAndMarker(be.id, issue.id)
                    } else {
                        MapState.Selection.Space(be.id)
                    }
                } else {
                    MapState.Selection.Marker(be.id)
                }
            }
            be != null -> {
                if (be.isRoom) {
                    MapState.Selection.Space(be.id)
                } else {
                    MapState.Selection.Marker(be.id)
                }
            }
            else -> MapState.Selection.Nothing
        }
    }

    /**
     * Applies the same rules to the located element and issue instead of the selected ones.
     */
    fun ViewState.toLocation(): MapState.Selection {
        return toSelection(locatedBuildingElement, locatedIssue)
    }

    /**
     * Only rooms become spaces. A room whose geometry does not convert to a linear ring is dropped
     * rather than failing the whole list.
     */
    fun toSpaces(
        elements: List<BuildingElement>,
        housekeepingTasks: Map<String, HousekeepingTask>?,
        hotelRoomUnitStatus: Map<String, HotelRoomUnitStatus>?
    ): List<MapSpace> {
        return elements
            .mapNotNull {
                if (it.isRoom) {
                    // The border comes from the housekeeping task for the room's group when one
                    // exists; otherwise it is black.
                    val border = housekeepingTasks
                        ?.get(it.groupId)
                        ?.let {
                            it.borderColor()
                    } ?: Color.BLACK
                    // The group number is passed as a label only in the Hotel flavor and is null
                    // elsewhere.
                    MapSpace(
                        it.id,
                        it.geometry.asLinearRing() ?: return@mapNotNull null,
                        it.zIndex,
                        border,
                        fillColor(config.flavor, it, housekeepingTasks, hotelRoomUnitStatus),
                        it.groupNumber.takeIf { config.flavor == AppFlavor.Hotel },
                        Color.DKGRAY
                    )
                } else {
                    null
                }
            }
    }

    /**
     * sortedBy on a Boolean puts non-room elements (false) before rooms (true), so icon markers
     * precede issue circles in the returned list.
     */
    private fun toMarkers(
        list: List<Pair<BuildingElement, List<Issue>>>
    ): List<MapMarker> {
        return list
            .sortedBy { it.first.isRoom }
            .flatMap { (buildingElement, issues) ->
                if (buildingElement.isRoom) {
                    toMarkers(buildingElement to issues)
                } else {
                    // An element whose geometry is not a point yields no marker. The fill comes
                    // from the highest-severity issue, and the border from the first Released
                    // issue, if any.
                    MapMarker.Icon(
                        buildingElement.id,
                        buildingElement.parentId,
                        buildingElement.geometry.asPoint() ?: return@flatMap emptyList<MapMarker>(),
                        true,
                        when(buildingElement.type) {
                            // error() throws IllegalStateException if an element whose isRoom is
                            // false still has type Room.
                            BuildingElement.Type.Room -> error("unexpected type: room")
                            BuildingElement.Type.Door -> R.drawable.quality_door2
                            BuildingElement.Type.WallBreak -> R.drawable.quality_wall_break
                            BuildingElement.Type.CeilingBreak -> R.drawable.quality_ceiling_break
                            BuildingElement.Type.MonitoringPoint -> R.drawable.quality_monitoring
                        },
                        issues.maxByOrNull { it.priority.severity }?.let { it.fillColor() },
                        issues.firstOrNull { it.state == IssueState.Released }?.let { it.borderColor() }
                    ).let(::listOf)
                }
            }
    }

    /**
     * Issues with coords each get their own circle. The rest are folded into one circle at the
     * room's centroid, labelled with their count. Example: three issues, one with coords, gives
     * one circle at those coords plus one centroid circle labelled "2".
     */
    private fun toMarkers(
        pair: Pair<BuildingElement, List<Issue>>
    ): List<MapMarker> {
        val (be, issues) = pair
        // The second list holds the issues whose coords are null.
        val (issuesWithCoords, issuesWithLastCoord) = issues.partition { it.coords != null }
        return issuesWithCoords.mapNotNull {
            // The `!!` relies on the partition above, which put only issues with non-null coords
            // in this list.
            MapMarker.Circle(
                it.id,
                be.id,
                it.coords!!.asPoint() ?: return@mapNotNull null,
                true,
                it.fillColor(),
                it.borderColor(),
                null,
                null
            )
        } +
        (if (issuesWithLastCoord.isNotEmpty()) {
            // If the room has no ring or no centroid, the aggregate circle is dropped and only the
            // per-issue circles remain.
            val ring = be.geometry.asLinearRing()
            val point = ring?.centroid()
            // The aggregate's border is green when any of its issues is Released. Otherwise it is
            // the fill colour of the highest-severity issue.
            point?.let { center ->
                MapMarker.Circle(
                    java.util.UUID.randomUUID().toString(),
                    be.id,
                    center,
                    false,
                    Color.BLACK,
                    (
                            issuesWithLastCoord
                                .firstOrNull { it.state == IssueState.Released }
                                ?.let { it.borderColor() }
                                ?: issuesWithLastCoord
                                .maxByOrNull { it.priority.severity }
                                ?.let { it.fillColor() }
                        ),
                    "${issuesWithLastCoord.size}",
                    Color.WHITE
                )
            }
        } else {
            null
        })?.let { listOf(it) }.orEmpty()
    }

    /**
     * Info issues are purple whatever their priority. Defects are coloured by priority, and
     * Unrated defects are transparent.
     */
    private fun Issue.fillColor(): Int {
        return when(type) {
            IssueType.Info -> color(R.color.purple_a200)
            IssueType.Defect -> {
                when (priority) {
                    IssuePriority.Major -> color(R.color.red_a200)
                    IssuePriority.Minor -> color(R.color.yellow_a200)
                    IssuePriority.Unrated -> Color.TRANSPARENT
                }
            }
        }
    }

    /**
     * Only Released and Rejected issues get a border colour. Every other state returns null.
     */
    private fun Issue.borderColor(): Int? {
        return when (state) {
            IssueState.Released -> color(R.color.green_a200)
            IssueState.Rejected -> color(R.color.blue_a200)
            else -> null
        }
    }

    /**
     * Resolves a colour resource through the injected Context.
     */
    private fun color(id: Int): Int {
        return context.getColor(id)
    }
}
