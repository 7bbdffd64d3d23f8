// Stand-in for Splitties' views DSL for RecyclerView, which is not served here: the members this
// app calls.
package splitties.views.dsl.recyclerview

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import splitties.views.dsl.core.view

inline fun Context.recyclerView(id: Int = View.NO_ID, theme: Int = 0, initView: RecyclerView.() -> Unit = {}) =
    view(::RecyclerView, id, theme, initView)

inline fun View.recyclerView(id: Int = View.NO_ID, theme: Int = 0, initView: RecyclerView.() -> Unit = {}) =
    context.recyclerView(id, theme, initView)
