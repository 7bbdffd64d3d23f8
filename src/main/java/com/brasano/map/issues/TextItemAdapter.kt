/*
 * Lists TextItem entries in a RecyclerView behind one extra leading entry made from the
 * no-selection string, so itemCount is items.size + 1 and the list is never empty. That entry's
 * enabled flag comes from emptyItemSelectable, fixed at construction, while items can be replaced
 * and is read anew on every count or lookup.
 */
package com.brasano.map.issues

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brasano.map.R
import com.brasano.util.RecyclerViewAdapter

class TextItemAdapter(
    val context: Context,
    var items: List<TextItem>,
    emptyItemSelectable: Boolean = false
) : RecyclerViewAdapter<TextItem, TextItemAdapter.ViewHolder>() {

    private val emptyItem: TextItem =
        TextItem("-1", context.getString(R.string.i18n_no_selection), emptyItemSelectable)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.text_item, parent, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        getItem(position).let {
            viewHolder.textView.text = it?.text
            // If getItem yields null, the row shows no text and stays enabled.
            viewHolder.textView.isEnabled = it?.isEnabled() ?: true
        }
    }

    override fun getItemCount(): Int {
        return items.size + 1
    }

    // Position 0 is the "no selection" entry, the real items follow
    override fun getItem(position: Int) =
        if (position == 0) emptyItem else items[position - 1]

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textView: TextView = itemView.findViewById(R.id.text_view)
    }
}
