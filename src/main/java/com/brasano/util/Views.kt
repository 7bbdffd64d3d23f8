/*
 * Gives views a selectable background taken from the current theme, and builds an ImageButton that
 * gets the borderless variant after its init block runs.
 */
package com.brasano.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import splitties.views.dsl.core.view

/**
 * The background is set in also, after initView, so any background set inside initView is
 * replaced.
 */
fun Context.imageButtonWithRipple(id: Int = View.NO_ID, theme: Int = 0, initView: ImageButton.() -> Unit): ImageButton {
    return view<ImageButton>(id, theme, initView).also { view ->
        view.setSelectableBackgroundBorderless()
    }
}

fun View.setSelectableBackgroundBorderless() {
    val b = TypedValue()
    // If the attribute does not resolve, resourceId stays 0 and the view's background is cleared.
    context.theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, b, true)
    setBackgroundResource(b.resourceId)
}

fun View.setSelectableBackground() {
    val b = TypedValue()
    context.theme.resolveAttribute(R.attr.selectableItemBackground, b, true)
    setBackgroundResource(b.resourceId)
}
