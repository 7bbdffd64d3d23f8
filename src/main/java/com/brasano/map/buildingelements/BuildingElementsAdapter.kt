/*
 * Shows a list of building elements in a RecyclerView as one header row at position 0 followed by
 * one row per element. The header is built from the ListContext returned by listContext at bind
 * time, from parentElement and from activeFilterCount. Element rows show each element's fields,
 * with its parent's number taken from hierarchy. Row clicks, locator-pin clicks and reset-filter
 * clicks are sent into the three shared flows. The public vars are only read while binding, so
 * changes show up only in rows that are bound again.
 */
package com.brasano.map.buildingelements

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.BuildingElementHierarchy
import com.brasano.map.ListContext
import com.brasano.map.R
import com.brasano.qualitytool.toImageResource
import kotlinx.coroutines.flow.MutableSharedFlow

internal class BuildingElementsAdapter(
    var parentElement: BuildingElement? = null,
    var buildingElements: List<BuildingElement>,
    var hierarchy: BuildingElementHierarchy? = null,
    var activeFilterCount: Int = 0,
    private val listContext: () -> ListContext,
    private val itemClicks: MutableSharedFlow<BuildingElement>,
    private val locatorClicks: MutableSharedFlow<BuildingElement>,
    private val resetClicks: MutableSharedFlow<Unit>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns one of these two values, and onCreateViewHolder picks the layout by
     * them, so the two must stay distinct.
     */
    private var viewTypeHeader = 0
    private val viewTypeItem = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            viewTypeHeader -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.building_elements_item_header, parent, false)
            )
            viewTypeItem -> ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.building_elements_item_element, parent, false)
            )
            else -> error("unknown view type: $viewType")
        }
    }

    // The first row is the header; every following row is a building element.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) viewTypeHeader else viewTypeItem
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context

        if (viewHolder is HeaderViewHolder) {
            // listContext is called on every header bind, so the header follows the caller's
            // current context rather than one fixed at construction.
            val ctx = listContext()

            // This maps each context to a phrase; a BuildingElement context picks the phrase by
            // the element's type, for example a Door uses R.string.for_this_door.
            @StringRes val prepositionRes: Int = when (ctx) {
                ListContext.Project -> R.string.in_this_project
                ListContext.Floor -> R.string.on_this_floor
                is ListContext.BuildingElement -> {
                    when (ctx.type) {
                        BuildingElement.Type.CeilingBreak -> R.string.for_this_ceiling_break
                        BuildingElement.Type.Door -> R.string.for_this_door
                        BuildingElement.Type.MonitoringPoint -> R.string.for_this_monitoring_point
                        BuildingElement.Type.Room -> R.string.in_this_room
                        BuildingElement.Type.WallBreak -> R.string.for_this_wall_break
                    }
                }
            }
            val preposition = context.getString(prepositionRes)

            // The parent's number is shown only for an element context; with a null parentElement
            // the text is set to null and shows as empty.
            if (ctx is ListContext.BuildingElement) {
                viewHolder.buildingElementView.visibility = VISIBLE
                viewHolder.buildingElementView.text = parentElement?.numberInternal
            } else {
                viewHolder.buildingElementView.visibility = GONE
            }
            // itemCount - 1 leaves out the header row. With 3 elements, itemCount is 4, so the
            // plural is chosen and formatted with 3, and the preposition is appended.
            viewHolder.contextView.text =
                context.resources.getQuantityString(R.plurals.elements, itemCount - 1, itemCount - 1) + " $preposition."

            // Both branches set visibility because a recycled header may still hold the state from
            // its previous bind.
            if (activeFilterCount > 0) {
                viewHolder.activeFilterCountView.visibility = VISIBLE
                viewHolder.buttonResetFilters.visibility = VISIBLE
                viewHolder.buttonResetFilters.setOnClickListener {
                    // tryEmit never suspends; if the flow cannot take the value at once, the click
                    // is dropped and the false result is ignored.
                    resetClicks.tryEmit(Unit)
                }
                viewHolder.activeFilterCountView.text = context.resources.getQuantityString(
                    R.plurals.filters,
                    activeFilterCount,
                    activeFilterCount
                ) + " ${context.getString(R.string.active)}"
            } else {
                viewHolder.activeFilterCountView.visibility = GONE
                viewHolder.buttonResetFilters.visibility = GONE
            }

        } else if (viewHolder is ItemViewHolder) {

            // Row positions are shifted by one for the header, so position 1 maps to index 0. A
            // position with no element leaves the row as it was last bound.
            val buildingElement = buildingElements.getOrNull(position - 1) ?: return

            // Elements in the Created sync state show an empty id.
            viewHolder.nrView.text = if (buildingElement.syncState == SyncState.Created) "" else buildingElement.id
            viewHolder.benrView.text = buildingElement.numberInternal
            // The parent is looked up by the element's id in parentFor. The text is empty when
            // there is no hierarchy or no entry for that id.
            viewHolder.roomView.text = hierarchy?.parentFor?.get(buildingElement.id)?.numberInternal ?: ""

            // ifBlank turns a whitespace-only description into null, so both null and blank
            // descriptions hide the view.
            buildingElement.description?.let { it.ifBlank { null } }?.let {
                viewHolder.descriptionView.visibility = VISIBLE
                viewHolder.descriptionView.text = it
            } ?: run {
                viewHolder.descriptionView.visibility = GONE
            }
            viewHolder.imageView.setImageResource(buildingElement.type.toImageResource())
            // Listeners are set again on every bind so that they capture the element now shown in
            // this recycled row.
            viewHolder.locatorButtonView.setOnClickListener {
                locatorClicks.tryEmit(buildingElement)
            }
            viewHolder.itemView.setOnClickListener {
                itemClicks.tryEmit(buildingElement)
            }
        }
    }

    /**
     * The extra row is the header, so an empty list still shows the header with a count of 0.
     */
    override fun getItemCount(): Int = buildingElements.size + 1

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nrView: TextView = itemView.findViewById(R.id.building_element_nr)
        val benrView: TextView = itemView.findViewById(R.id.benr)
        val roomView: TextView = itemView.findViewById(R.id.room)
        val descriptionView: TextView = itemView.findViewById(R.id.description)
        val imageView: ImageView = itemView.findViewById(R.id.building_element_icon)
        val locatorButtonView: ImageView = itemView.findViewById(R.id.location_pin)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val buildingElementView: TextView = itemView.findViewById(R.id.building_elements_room)
        val contextView: TextView = itemView.findViewById(R.id.building_elements_context)
        val activeFilterCountView: TextView = itemView.findViewById(R.id.active_filter_count)
        val buttonResetFilters: View = itemView.findViewById(R.id.button_reset_filters)
    }
}
