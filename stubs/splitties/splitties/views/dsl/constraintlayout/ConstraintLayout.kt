// Stand-in for Splitties' views DSL for ConstraintLayout, which is not served here: the members this
// app calls. As in Splitties, each init block runs exactly once, in place.
@file:OptIn(ExperimentalContracts::class)

package splitties.views.dsl.constraintlayout

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import splitties.views.dsl.core.view
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract
import splitties.views.existingOrNewId

const val matchConstraints: Int = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

inline fun Context.constraintLayout(id: Int = View.NO_ID, theme: Int = 0, initView: ConstraintLayout.() -> Unit = {}): ConstraintLayout {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return view(::ConstraintLayout, id, theme, initView)
}

inline fun View.constraintLayout(id: Int = View.NO_ID, theme: Int = 0, initView: ConstraintLayout.() -> Unit = {}): ConstraintLayout {
    contract { callsInPlace(initView, InvocationKind.EXACTLY_ONCE) }
    return context.constraintLayout(id, theme, initView)
}

inline fun ConstraintLayout.lParams(
    width: Int = matchConstraints,
    height: Int = matchConstraints,
    initParams: ConstraintLayout.LayoutParams.() -> Unit = {}
): ConstraintLayout.LayoutParams {
    contract { callsInPlace(initParams, InvocationKind.EXACTLY_ONCE) }
    return ConstraintLayout.LayoutParams(width, height).also {
        it.initParams()
        it.validate()
    }
}

fun ConstraintLayout.LayoutParams.startOfParent(margin: Int = marginStart) {
    startToStart = PARENT_ID
    marginStart = margin
}

fun ConstraintLayout.LayoutParams.endOfParent(margin: Int = marginEnd) {
    endToEnd = PARENT_ID
    marginEnd = margin
}

fun ConstraintLayout.LayoutParams.topOfParent(margin: Int = topMargin) {
    topToTop = PARENT_ID
    topMargin = margin
}

fun ConstraintLayout.LayoutParams.bottomOfParent(margin: Int = bottomMargin) {
    bottomToBottom = PARENT_ID
    bottomMargin = margin
}

fun ConstraintLayout.LayoutParams.centerVertically() {
    topOfParent()
    bottomOfParent()
}

fun ConstraintLayout.LayoutParams.centerVerticallyInParent() = centerVertically()

fun ConstraintLayout.LayoutParams.startToEndOf(view: View, margin: Int = marginStart) {
    startToEnd = view.existingOrNewId
    marginStart = margin
}

fun ConstraintLayout.LayoutParams.endToStartOf(view: View, margin: Int = marginEnd) {
    endToStart = view.existingOrNewId
    marginEnd = margin
}

fun ConstraintLayout.LayoutParams.topToBottomOf(view: View, margin: Int = topMargin) {
    topToBottom = view.existingOrNewId
    topMargin = margin
}
