// Stand-in for Splitties' views DSL core, which is not served here: the members this app calls,
// creating and adding views in code. As in Splitties, each init block runs exactly once, in place.
@file:OptIn(ExperimentalContracts::class)

package splitties.views.dsl.core

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.wrapCtxIfNeeded(theme: Int): Context = if (theme == 0) this else ContextThemeWrapper(this, theme)

inline fun <V : View> Context.view(
    createView: (Context) -> V,
    id: Int = View.NO_ID,
    theme: Int = 0,
    initView: V.() -> Unit = {}
): V {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return createView(wrapCtxIfNeeded(theme)).also {
        it.id = id
        it.initView()
    }
}

inline fun <V : View> View.view(
    createView: (Context) -> V,
    id: Int = View.NO_ID,
    theme: Int = 0,
    initView: V.() -> Unit = {}
): V {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return context.view(createView, id, theme, initView)
}

/** Creates a view of class [V] through its (Context) constructor. */
inline fun <reified V : View> Context.view(
    id: Int = View.NO_ID,
    theme: Int = 0,
    initView: V.() -> Unit = {}
): V {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view({ V::class.java.getConstructor(Context::class.java).newInstance(it) }, id, theme, initView)
}

inline fun Context.textView(id: Int = View.NO_ID, theme: Int = 0, initView: TextView.() -> Unit = {}): TextView {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view(::TextView, id, theme, initView)
}

inline fun View.textView(id: Int = View.NO_ID, theme: Int = 0, initView: TextView.() -> Unit = {}): TextView {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return context.textView(id, theme, initView)
}

inline fun Context.imageView(id: Int = View.NO_ID, theme: Int = 0, initView: ImageView.() -> Unit = {}): ImageView {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view(::ImageView, id, theme, initView)
}

inline fun Context.imageButton(id: Int = View.NO_ID, theme: Int = 0, initView: ImageButton.() -> Unit = {}): ImageButton {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view(::ImageButton, id, theme, initView)
}

inline fun Context.space(id: Int = View.NO_ID, theme: Int = 0, initView: Space.() -> Unit = {}): Space {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view(::Space, id, theme, initView)
}

fun <V : View> ViewGroup.add(view: V, lp: ViewGroup.LayoutParams): V = view.also { addView(it, lp) }

inline fun FrameLayout.lParams(
    width: Int = wrapContent,
    height: Int = wrapContent,
    gravity: Int = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY,
    initParams: FrameLayout.LayoutParams.() -> Unit = {}
): FrameLayout.LayoutParams {
    contract { callsInPlace(initParams, InvocationKind.EXACTLY_ONCE) }
    return FrameLayout.LayoutParams(width, height).also {
        it.gravity = gravity
        it.initParams()
    }
}

inline var ViewGroup.MarginLayoutParams.startMargin: Int
    get() = marginStart
    set(value) {
        marginStart = value
    }

inline var ViewGroup.MarginLayoutParams.endMargin: Int
    get() = marginEnd
    set(value) {
        marginEnd = value
    }
