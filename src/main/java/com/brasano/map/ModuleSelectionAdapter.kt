/*
 * Fills a RecyclerView with one row per module from a list fixed at construction. Each row is
 * inflated from module_selection_item, and onBindViewHolder styles it by module with a background,
 * icon, tint, icon padding and label. getItem and getItemCount read the same list, so a position
 * always maps to the module shown at that row.
 */
package com.brasano.map

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brasano.core.model.project.Module
import com.brasano.resources.dp
import com.brasano.util.RecyclerViewAdapter

class ModuleSelectionAdapter(
        private val accessibleModules: List<Module>
) : RecyclerViewAdapter<Module, ModuleSelectionAdapter.ViewHolder>() {

    /**
     * The three views are looked up once, when the holder is created, and then reused on every
     * bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerView: View = itemView.findViewById(R.id.container)
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent is passed so layout params resolve, and attachToRoot is false because the
        // RecyclerView attaches the row itself.
        return ViewHolder(
                LayoutInflater.from(parent.context)
                .inflate(R.layout.module_selection_item, parent, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val module = accessibleModules[position]
        // Every branch sets the tint and padding, even to null or zero, because holders are
        // recycled. A branch that skipped them would keep the Info row's tint or a larger padding
        // from an earlier bind.
        when (module) {
            Module.Quality -> {
                viewHolder.containerView.setBackgroundResource(R.drawable.selection_item_quality_selected)
                viewHolder.imageView.setImageResource(R.drawable.icons8_create)
                viewHolder.imageView.imageTintList = null
                viewHolder.imageView.setPadding(0, 0, 0, 0)
                viewHolder.textView.text = context.getString(R.string.module_quality_name)
            }
            Module.Todo -> {
                viewHolder.containerView.setBackgroundResource(R.drawable.selection_item_todo_selected)
                viewHolder.imageView.setImageResource(R.drawable.icons8_checklist)
                viewHolder.imageView.imageTintList = null
                viewHolder.imageView.setPadding(0, 0, 0, 0)
                viewHolder.textView.text = context.getString(R.string.module_todo_name)
            }
            Module.Info -> {
                viewHolder.containerView.setBackgroundResource(R.drawable.selection_item_info_selected)
                viewHolder.imageView.setImageResource(R.drawable.ic_icons8_info)
                // The hex literal exceeds Int.MAX_VALUE and so is a Long, and toInt keeps its 32
                // bits as the signed ARGB Int that ColorStateList.valueOf takes.
                viewHolder.imageView.imageTintList = ColorStateList.valueOf(0xff59b3d0.toInt())
                viewHolder.imageView.setPadding(4.dp, 4.dp, 4.dp, 4.dp)
                viewHolder.textView.text = context.getString(R.string.module_info_name)
            }
            Module.ElementCreator -> {
                viewHolder.containerView.setBackgroundResource(R.drawable.selection_item_elementcreator_selected)
                viewHolder.imageView.setImageResource(R.drawable.ic_icons8_element_creator)
                viewHolder.imageView.imageTintList = null
                viewHolder.imageView.setPadding(4.dp, 4.dp, 4.dp, 4.dp)
                viewHolder.textView.text = context.getString(R.string.module_elementcreator_name)
            }
            Module.Housekeeping -> {
                viewHolder.containerView.setBackgroundResource(R.drawable.selection_item_housekeeping_selected)
                viewHolder.imageView.setImageResource(R.drawable.ic_icons8_housekeeping)
                viewHolder.imageView.imageTintList = null
                viewHolder.imageView.setPadding(6.dp, 6.dp, 6.dp, 6.dp)
                viewHolder.textView.text = context.getString(R.string.module_housekeeping_name)
            }
        }
    }

    override fun getItemCount(): Int = accessibleModules.size

    override fun getItem(position: Int): Module = accessibleModules[position]
}
