// Stand-in for Splitties' views DSL for RecyclerView, which is not served here: the members this
// app calls. As in Splitties, each init block runs exactly once, in place.
@file:OptIn(ExperimentalContracts::class)

package splitties.views.dsl.recyclerview

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract
import splitties.views.dsl.core.view

inline fun Context.recyclerView(id: Int = View.NO_ID, theme: Int = 0, initView: RecyclerView.() -> Unit = {}): RecyclerView {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view(::RecyclerView, id, theme, initView)
}

inline fun View.recyclerView(id: Int = View.NO_ID, theme: Int = 0, initView: RecyclerView.() -> Unit = {}): RecyclerView {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return context.recyclerView(id, theme, initView)
}
