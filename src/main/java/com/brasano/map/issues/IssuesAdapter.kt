/*
 * Shows issue rows below one summary header in a RecyclerView, so position 0 is the header and
 * position n shows issues[n - 1]. The header counts the rows, names the list scope and module, and
 * offers a reset button while filters are active; each issue row shows number, location, photo,
 * element-type icon and comment marker. Project, list context and module are read through lambdas
 * at each bind, whereas issues, buildingElement and activeFilterCount are plain properties, so the
 * caller must refresh the list after changing them. Row, locator-pin and reset clicks leave the
 * adapter only through tryEmit on the three shared flows.
 */
package com.brasano.map.issues

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.buildingPart
import com.brasano.core.model.project.floor
import com.brasano.map.ListContext
import com.brasano.map.R
import com.brasano.map.util.setBackgroundBasedOn
import com.brasano.qualitytool.toImageResource
import com.brasano.resources.dp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * buildingElement only feeds the header's element number; issue rows use the element carried in
 * each IssueRow instead.
 */
class IssuesAdapter(
    val project: () -> Project,
    var buildingElement: BuildingElement? = null,
    var issues: List<IssueRow>,
    var activeFilterCount: Int = 0,
    private val listContext: () -> ListContext,
    private val module: () -> Module,
    private val itemClicks: MutableSharedFlow<Issue>,
    private val locatorClicks: MutableSharedFlow<Issue>,
    private val resetClicks: MutableSharedFlow<Unit>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var viewTypeHeader = 0

    private val viewTypeItem = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Views are inflated with attachToRoot false because RecyclerView attaches them itself;
        // any id other than the two view types fails with IllegalStateException from error().
        return when (viewType) {
            viewTypeHeader ->
                HeaderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.issues_item_header, parent, false)
                )
            viewTypeItem ->
                ItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.issues_item_issue, parent, false)
                )
            else -> error("unknown view type: $viewType")
        }
    }

    // The first row is the header, all following rows are issues
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            viewTypeHeader
        } else {
            viewTypeItem
        }
    }

    /**
     * Branches on the holder's class rather than the position, so a header holder always gets
     * header content and an item holder gets issues[position - 1].
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        if (viewHolder is HeaderViewHolder) {
            val listContext = listContext()
            val contextText =
                context.getString(
                    when (listContext) {
                        ListContext.Project -> R.string.in_this_project
                        ListContext.Floor -> R.string.on_this_floor
                        is ListContext.BuildingElement ->
                            when (listContext.type) {
                                BuildingElement.Type.Door -> R.string.for_this_door
                                BuildingElement.Type.MonitoringPoint ->
                                    R.string.for_this_monitoring_point
                                BuildingElement.Type.Room -> R.string.in_this_room
                                BuildingElement.Type.WallBreak -> R.string.for_this_wall_break
                                BuildingElement.Type.CeilingBreak -> R.string.for_this_ceiling_break
                            }
                    }
                )
            if (listContext is ListContext.BuildingElement) {
                viewHolder.buildingElementView.visibility = View.VISIBLE
                viewHolder.buildingElementView.text = buildingElement?.numberInternal
            } else {
                viewHolder.buildingElementView.visibility = View.GONE
            }
            val elementsOrIssuesOrTasks = when (module()) {
                Module.Quality -> R.plurals.issues
                Module.Todo -> R.plurals.tasks
                Module.Info -> R.plurals.infos
                else -> R.plurals.elements
            }
            // The count is itemCount - 1, which is issues.size, and picks both the plural form and
            // the number shown: 3 issues give itemCount 4 and the form for 3.
            val elementsOrIssuesOrTasksText =
                context.resources.getQuantityString(
                    elementsOrIssuesOrTasks,
                    itemCount - 1,
                    itemCount - 1
                )
            viewHolder.contextView.text = "$elementsOrIssuesOrTasksText $contextText."

            // Both filter views are shown or hidden together; activeFilterCount 2 yields the
            // filters plural for 2 followed by the active string, and 0 hides both.
            if (activeFilterCount > 0) {
                viewHolder.activeFilterCountView.visibility = View.VISIBLE
                viewHolder.buttonResetFilters.visibility = View.VISIBLE
                // The listener is set again on every bind; tryEmit never suspends and its Boolean
                // result is ignored, so delivery depends on how the flow is buffered.
                viewHolder.buttonResetFilters.setOnClickListener {
                    resetClicks.tryEmit(Unit)
                }
                viewHolder.activeFilterCountView.text =
                    "${context.resources.getQuantityString(
                        R.plurals.filters,
                        activeFilterCount,
                        activeFilterCount
                    )} ${context.getString(R.string.active)}"
            } else {
                viewHolder.activeFilterCountView.visibility = View.GONE
                viewHolder.buttonResetFilters.visibility = View.GONE
            }
        } else if (viewHolder is ItemViewHolder) {
            // IssueRow is destructured by position into issue, element and image; if position - 1
            // is outside issues, the bind returns without touching the views.
            val (issue, buildingElement, image) = issues.getOrNull(position - 1) ?: return
            val entities = project()
            viewHolder.nrView.text = issue.number
            viewHolder.nrView.setBackgroundBasedOn(issue)
            viewHolder.nrView.setTextColor(
                if (issue.priority == IssuePriority.Major) {
                    context.getColor(android.R.color.white)
                } else {
                    context.getColor(android.R.color.black)
                }
            )
            // Joins the building part with the floor, adding the floor only when its description
            // isn't blank: part A and floor 2 give "A, 2", a blank floor gives "A".
            viewHolder.buildingPartAndFloorView.text =
                "${buildingElement.buildingPart(entities).description}${
                    buildingElement.floor(entities).let {
                        if (it.description.isBlank()) "" else ", ${it.description}"
                    }
                }"
            viewHolder.roomView.text = buildingElement.numberInternal
            viewHolder.descriptionView.text = issue.description

            if (image != null) {
                // The signature keys Glide's cache on the file's modification time, so a photo
                // rewritten at the same path is loaded again; it is decoded at 76 by 64 dp and
                // center-cropped.
                Glide.with(viewHolder.imageView)
                    .load(image.file)
                    .signature(ObjectKey(image.file.lastModified()))
                    .placeholder(com.brasano.resources.R.drawable.icons8_full_image_80)
                    .override(76.dp, 64.dp)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imageView)
            } else {
                // A pending load of the previous row is cancelled and the placeholder set
                // explicitly, so a recycled view does not get or keep the previous row's photo.
                Glide.with(viewHolder.imageView).clear(viewHolder.imageView)
                viewHolder.imageView.setImageResource(R.drawable.icons8_full_image_80)
            }
            // Rooms show no type icon; other types get the icon from toImageResource, and both
            // branches set visibility so a recycled view is reset.
            when (buildingElement.type) {
                BuildingElement.Type.Room ->
                    viewHolder.buildingElementTypeView.visibility = View.GONE
                else -> {
                    viewHolder.buildingElementTypeView.setImageResource(
                        buildingElement.type.toImageResource()
                    )
                    viewHolder.buildingElementTypeView.visibility = View.VISIBLE
                }
            }
            // The comment marker is shown only for a comment that is non-null and not blank.
            viewHolder.isCommentView.visibility =
                if (issue.comment.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            // Both listeners capture this row's issue and are replaced on each bind, so a recycled
            // view emits the issue it currently shows.
            viewHolder.locatorButtonView.setOnClickListener { locatorClicks.tryEmit(issue) }
            viewHolder.itemView.setOnClickListener { itemClicks.tryEmit(issue) }
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty issue list still shows the header with a count
        // of 0.
        return issues.size + 1
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nrView: TextView = itemView.findViewById(R.id.issue_nr)
        val buildingPartAndFloorView: TextView =
            itemView.findViewById(R.id.issue_building_part_and_floor)
        val roomView: TextView = itemView.findViewById(R.id.issue_room)
        val descriptionView: TextView = itemView.findViewById(R.id.issue_description)
        val imageView: ImageView = itemView.findViewById(R.id.issue_image)
        val locatorButtonView: ImageView = itemView.findViewById(R.id.issue_location_pin)
        val buildingElementTypeView: ImageView = itemView.findViewById(R.id.icon_be_type)
        val isCommentView: ImageView = itemView.findViewById(R.id.icon_comment)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val buildingElementView: TextView = itemView.findViewById(R.id.issues_building_element)
        val contextView: TextView = itemView.findViewById(R.id.issues_context)
        val activeFilterCountView: TextView = itemView.findViewById(R.id.active_filter_count)
        val buttonResetFilters: View = itemView.findViewById(R.id.button_reset_filters)
    }
}
