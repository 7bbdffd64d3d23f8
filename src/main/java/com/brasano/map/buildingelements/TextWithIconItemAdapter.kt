/*
 * Shows a list of TextWithIconItem rows in a RecyclerView, each inflated from text_with_icon_item
 * and filled with the item's text and its drawable. The item count and each lookup read straight
 * from the current items list.
 */
package com.brasano.map.buildingelements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brasano.map.R
import com.brasano.util.RecyclerViewAdapter

class TextWithIconItemAdapter(
    var items: List<TextWithIconItem>
) : RecyclerViewAdapter<TextWithIconItem?, TextWithIconItemAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.text_with_icon_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A position outside items gives null from getItem, and the holder is left unchanged.
        val item = getItem(position) ?: return
        viewHolder.textView.text = item.text
        // resId must be a valid drawable resource id, because it is loaded with the icon view's
        // context.
        viewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(viewHolder.iconView.context, item.resId))
    }

    override fun getItemCount(): Int = items.size

    /**
     * getOrNull turns an out-of-range position into null instead of throwing.
     */
    public override fun getItem(position: Int): TextWithIconItem? = items.getOrNull(position)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Both views must exist in the inflated layout; otherwise !! throws when the holder is
        // built.
        val textView: TextView = itemView.findViewById(R.id.text)!!
        val iconView: ImageView = itemView.findViewById(R.id.icon)!!
    }
}
