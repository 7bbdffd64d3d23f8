/*
 * Lets a RecyclerView adapter back a ListView-style BaseAdapter. Counts, ids, view types and items
 * are forwarded. getView creates and binds RecyclerView view holders, keeping each holder in its
 * view's tag for reuse.
 */
package com.brasano.util

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter will wrap an instance of [RecyclerViewAdapter].
 */
open class RecyclerViewBaseAdapter<I, VH : RecyclerView.ViewHolder>(private val adapter: RecyclerViewAdapter<I, VH>) :
    BaseAdapter() {
    /**
     * Items that don't implement Enableable count as enabled.
     */
    override fun isEnabled(position: Int): Boolean = (adapter.getItem(position) as? Enableable)?.isEnabled() ?: true

    override fun getItemViewType(position: Int): Int = adapter.getItemViewType(position)

    override fun getCount(): Int = adapter.itemCount

    override fun getItem(position: Int): Any? = adapter.getItem(position)

    override fun getItemId(position: Int): Long = adapter.getItemId(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: VH
        // A convertView of another view type gets a new holder of this position's type.
        if (convertView == null || (convertView.tag as RecyclerView.ViewHolder).itemViewType != getItemViewType(position)) {
            holder = adapter.createViewHolder(parent, getItemViewType(position))
            // The tag links a recycled view back to its holder on later getView calls.
            holder.itemView.tag = holder
        } else {
            @Suppress("UNCHECKED_CAST")
            holder = convertView.tag as VH
        }
        // Binding runs for both new and reused holders, so every returned view shows this
        // position's item.
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }
}
