/*
 * Shows a list of floors in a RecyclerView, each row giving a floor's description and its issue,
 * info and element counts. The floors and elementCounts lists are paired by index, but the row
 * count comes from floors alone, so a row without a matching count entry gets null count texts. At
 * bind time the adapter calls the module supplier to decide which count views show, and for some
 * modules it also checks the app flavor in config. Both lists are public vars, so a caller may
 * swap them, but rows only reflect the new lists when they are bound again.
 */
package com.brasano.map.bpfloorselection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.Floor
import com.brasano.core.model.project.Module
import com.brasano.map.R
import com.brasano.util.RecyclerViewAdapter

internal class FloorAdapter(
    private val config: AppConfiguration,
    var floors: List<Floor>,
    var elementCounts: List<ElementCounts>,
    val module: () -> Module
) : RecyclerViewAdapter<Floor?, FloorAdapter.ViewHolder>() {

    /**
     * Looks up the five text views once per inflated row, so binding only sets text and
     * visibility.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionView: TextView = itemView.findViewById(R.id.description)
        val minorCountView: TextView = itemView.findViewById(R.id.minorCount)
        val majorCountView: TextView = itemView.findViewById(R.id.majorCount)
        val infoCountView: TextView = itemView.findViewById(R.id.infoCount)
        val elementCountView: TextView = itemView.findViewById(R.id.elementCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.floor_selection_item, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // getOrNull keeps a position past either list's end from throwing; with 5 floors and 3
        // counts, rows 3 and 4 show a description but empty counts.
        val floor = floors.getOrNull(position)
        val elementCount = elementCounts.getOrNull(position)
        val module = module()

        viewHolder.descriptionView.text = floor?.description
        viewHolder.minorCountView.text = elementCount?.minorIssues?.toString()
        viewHolder.majorCountView.text = elementCount?.majorIssues?.toString()
        viewHolder.infoCountView.text = elementCount?.infos?.toString()
        viewHolder.elementCountView.text = elementCount?.elements?.toString()

        // INVISIBLE keeps a view's space in the row while GONE removes it, so columns stay aligned
        // only where INVISIBLE is used.
        when (module) {
            Module.Quality -> {
                viewHolder.minorCountView.visibility = View.VISIBLE
                viewHolder.majorCountView.visibility = View.VISIBLE
                viewHolder.infoCountView.visibility = View.INVISIBLE
                viewHolder.elementCountView.visibility = View.GONE
            }
            Module.ElementCreator -> {
                viewHolder.minorCountView.visibility = View.GONE
                viewHolder.majorCountView.visibility = View.INVISIBLE
                viewHolder.infoCountView.visibility = View.INVISIBLE
                viewHolder.elementCountView.visibility = View.VISIBLE
            }
            Module.Info -> {
                viewHolder.minorCountView.visibility = View.INVISIBLE
                viewHolder.majorCountView.visibility = View.INVISIBLE

                // The when is an expression, so it must cover every flavor; Hotel keeps the info
                // column's space but hides its number.
                viewHolder.infoCountView.visibility = when (config.flavor) {
                    AppFlavor.Construction -> View.VISIBLE
                    AppFlavor.Hotel -> View.INVISIBLE
                }

                viewHolder.elementCountView.visibility = View.GONE
            }
            Module.Todo -> {
                viewHolder.minorCountView.visibility = View.VISIBLE
                viewHolder.majorCountView.visibility = View.VISIBLE

                viewHolder.infoCountView.visibility = when (config.flavor) {
                    AppFlavor.Construction -> View.VISIBLE
                    AppFlavor.Hotel -> View.INVISIBLE
                }

                viewHolder.elementCountView.visibility = View.GONE
            }
            // Every count is hidden here; the minor column collapses while the others still
            // reserve their space.
            Module.Housekeeping -> {
                viewHolder.minorCountView.visibility = View.GONE
                viewHolder.majorCountView.visibility = View.INVISIBLE
                viewHolder.infoCountView.visibility = View.INVISIBLE
                viewHolder.elementCountView.visibility = View.INVISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Row count follows floors only, never elementCounts.
     */
    override fun getItemCount(): Int = floors.size

    /**
     * Returns null rather than throwing for a position outside floors.
     */
    override fun getItem(position: Int): Floor? {
        return floors.getOrNull(position)
    }
}
