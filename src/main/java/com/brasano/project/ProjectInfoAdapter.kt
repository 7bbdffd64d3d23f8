/*
 * Binds a list of projects to RecyclerView rows, showing each project's name and the counts that
 * fit the currently selected module. Row taps and the two delete choices in the popup menu go to
 * the caller's shared flows through tryEmit, so binding never suspends and delivery depends on how
 * those flows are buffered. The module lambda is read on every bind, so a change of module or of
 * projects shows only after the adapter is notified.
 */
package com.brasano.project

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.ProjectInfo
import kotlinx.coroutines.flow.MutableSharedFlow

class ProjectInfoAdapter(var projects: List<ProjectInfo>,
                         private val context: Context,
                         private val module: () -> Module,
                         private val itemClicks: MutableSharedFlow<ProjectInfo>,
                         private val deleteLocallyClicks: MutableSharedFlow<ProjectInfo>,
                         private val deleteImagesLocallyClicks: MutableSharedFlow<ProjectInfo>) : RecyclerView.Adapter<ProjectInfoAdapter.ViewHolder>() {
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
		ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.projects_item, parent, false))
	
	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		// An out-of-range position leaves the holder as it was instead of throwing.
		val project = projects.getOrNull(position) ?: return
		// Read once per bind, so every view in the row is set from the same module.
		val module = module()
		
		viewHolder.titleView.text = project.name
		viewHolder.minorCountView.text = project.elementCounts.minorIssues.toString()
		viewHolder.majorCountView.text = project.elementCounts.majorIssues.toString()
		viewHolder.infoCountView.text = project.elementCounts.infos.toString()
		viewHolder.elementCountView.text = project.elementCounts.elements.toString()

		// hide texts when not needed
		viewHolder.countViews.forEach {
			it.visibility = when (module) {
				Module.Quality -> View.VISIBLE
				Module.Todo -> View.VISIBLE
				Module.Info -> View.VISIBLE
				Module.ElementCreator -> View.GONE
				Module.Housekeeping -> View.GONE
			}
		}
		viewHolder.minorCountView.visibility = when (module) {
			Module.Quality -> View.VISIBLE
			Module.Todo -> View.VISIBLE
			else -> View.GONE
		}
		viewHolder.majorCountView.visibility = when (module) {
			Module.Quality -> View.VISIBLE
			Module.Todo -> View.VISIBLE
			else -> View.GONE
		}
		viewHolder.infoCountView.visibility = when (module) {
			Module.Todo -> View.VISIBLE
			Module.Info -> View.VISIBLE
			else -> View.GONE
		}
		viewHolder.elementCountView.visibility = when (module) {
			Module.ElementCreator -> View.VISIBLE
			else -> View.GONE
		}

		// make item clickable
		viewHolder.itemView.setOnClickListener {
			// tryEmit returns false instead of suspending when the flow cannot take the value, so
			// such a click is lost.
			itemClicks.tryEmit(project)
		}
		viewHolder.moreButton.setOnClickListener {
			showPopupMenu(viewHolder.moreButton, project)
		}
	}
	
	private fun showPopupMenu(view: View, project: ProjectInfo) {
		val menu = PopupMenu(context, view, Gravity.END)
		val inflater = menu.menuInflater
		inflater.inflate(R.menu.menu_project_item, menu.menu)
		menu.setOnMenuItemClickListener {
			// The Boolean from tryEmit becomes the listener's handled result; an item id other
			// than the two delete entries throws.
			when (it.itemId) {
				R.id.delete_project -> deleteLocallyClicks.tryEmit(project)
				R.id.delete_images -> deleteImagesLocallyClicks.tryEmit(project)
				else -> error("Unknown menu entry: $it")
			}
		}
		menu.show()
	}

	override fun getItemCount(): Int {
		return projects.size
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		/**
		 * Lookups run once per holder.
		 */
		val titleView = itemView.findViewById<TextView>(R.id.textview_title)
		val minorCountView = itemView.findViewById<TextView>(R.id.textview_issuecount_minor)
		val majorCountView = itemView.findViewById<TextView>(R.id.textview_issuecount_major)
		val infoCountView = itemView.findViewById<TextView>(R.id.textview_infocount)
		val elementCountView = itemView.findViewById<TextView>(R.id.textview_elementcount)
		val moreButton = itemView.findViewById<View>(R.id.button_more)
		
		/**
		 * Built on first access from the four count views looked up above.
		 */
		val countViews by lazy { listOf(infoCountView, minorCountView, majorCountView, elementCountView) }
	}
}
